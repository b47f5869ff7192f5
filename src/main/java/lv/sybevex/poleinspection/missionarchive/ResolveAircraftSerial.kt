/*
 * Reads the current aircraft serial from the gateway, giving null when there is no gateway, the
 * read fails or the value is blank.
 */
package lv.sybevex.poleinspection.missionarchive

import lv.sybevex.poleinspection.dji.DjiMsdkGateway

internal suspend fun resolveAircraftSerial(
    realGateway: DjiMsdkGateway?,
): String? {
    return realGateway?.resolveCurrentAircraftSerialNumber()
        ?.getOrNull()
        ?.trim()
        ?.takeIf(String::isNotEmpty)
}
