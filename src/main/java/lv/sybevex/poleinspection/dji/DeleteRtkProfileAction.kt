/*
 * Delegates entirely to DjiNetworkRtkRecovery.stopCustomService, adding no other steps.
 */
package lv.sybevex.poleinspection.dji

internal suspend fun deleteRtkProfileAction() {
    DjiNetworkRtkRecovery.stopCustomService()
}
