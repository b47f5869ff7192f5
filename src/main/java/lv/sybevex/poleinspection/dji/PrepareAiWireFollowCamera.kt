/*
 * Delegates to manual-view preparation and passes its Result back unchanged.
 */
package lv.sybevex.poleinspection.dji

internal suspend fun DjiMsdkGateway.prepareAiWireFollowCamera(): Result<Unit> {
    return prepareToPointManualView()
}
