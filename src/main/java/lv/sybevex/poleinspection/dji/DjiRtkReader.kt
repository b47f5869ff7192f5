/*
 * Reads eight RTK mobile-station values from the DJI KeyManager in one synchronous pass and
 * reports each as a text line to both the Android log and a caller-supplied callback. All reads
 * finish before any value is logged, so a throw during any read skips every value line and only
 * the error line is emitted. Nothing is cached or returned, and each call queries the keys again.
 */
package lv.sybevex.poleinspection.dji

import android.util.Log
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RtkMobileStationKey
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource
import dji.sdk.keyvalue.value.rtkmobilestation.RTKError
import dji.sdk.keyvalue.value.rtkmobilestation.RTKHeading
import dji.sdk.keyvalue.value.rtkmobilestation.RTKLocation
import dji.v5.manager.KeyManager

object DjiRtkReader {

    private const val TAG = "PoleDJI"

    /**
     * Sends every message to both sinks, so the callback receives exactly the text written to
     * logcat.
     */
    private fun logRtkInfo(onLog: (String) -> Unit, msg: String) {
        Log.i(TAG, msg)
        onLog(msg)
    }

    fun readRtkInfo(onLog: (String) -> Unit) {
        logRtkInfo(onLog, "DJI RTK: readRtkInfo izsaukts")

        try {
            val km = KeyManager.getInstance()

            // Each result is held as a nullable type, and a null value appears as "null" in its
            // log line rather than being skipped.
            val rtkLocation: RTKLocation? = km.getValue(
                KeyTools.createKey(RtkMobileStationKey.KeyRTKLocation)
            )

            val rtkFusionLocation: LocationCoordinate3D? = km.getValue(
                KeyTools.createKey(RtkMobileStationKey.KeyRTKFusionMobileStationLocation)
            )

            val rtkHeading: RTKHeading? = km.getValue(
                KeyTools.createKey(RtkMobileStationKey.KeyRTKHeading)
            )

            val rtkFusionHeading: Double? = km.getValue(
                KeyTools.createKey(RtkMobileStationKey.KeyRTKFusionMobileHeading)
            )

            val rtkEnabled: Boolean? = km.getValue(
                KeyTools.createKey(RtkMobileStationKey.KeyRTKEnable)
            )

            val rtkConnected: Boolean? = km.getValue(
                KeyTools.createKey(RtkMobileStationKey.KeyIsRTKConnected)
            )

            val rtkError: RTKError? = km.getValue(
                KeyTools.createKey(RtkMobileStationKey.KeyRTKError)
            )

            val rtkSource: RTKReferenceStationSource? = km.getValue(
                KeyTools.createKey(RtkMobileStationKey.KeyFCRealRTKReferenceSource)
            )

            logRtkInfo(onLog, "DJI RTK: Location = $rtkLocation")
            logRtkInfo(onLog, "DJI RTK: FusionLocation = $rtkFusionLocation")
            logRtkInfo(onLog, "DJI RTK: RTK Heading = $rtkHeading")
            logRtkInfo(onLog, "DJI RTK: Fusion Heading = $rtkFusionHeading")
            logRtkInfo(onLog, "DJI RTK: Enabled = $rtkEnabled")
            logRtkInfo(onLog, "DJI RTK: Connected = $rtkConnected")
            logRtkInfo(onLog, "DJI RTK: Error = $rtkError")
            logRtkInfo(onLog, "DJI RTK: Source = $rtkSource")
        } catch (t: Throwable) {
            logRtkInfo(onLog, "DJI RTK ERROR: ${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
