/*
 * Logs a one-shot snapshot of four KeyManager values: product connection, aircraft 3D location,
 * velocity and attitude. Each read has its own try, so a failing key is logged with its exception
 * class and the next key is still read. A null result is logged as "null" rather than treated as
 * an error. Nothing is returned or cached; output goes only to logcat and the caller's onLog.
 */
package lv.sybevex.poleinspection.dji

import android.util.Log
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.value.common.Attitude
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.common.Velocity3D
import dji.v5.manager.KeyManager

object DjiStateReader {

    private const val TAG = "PoleDJI"

    /**
     * logcat is written before onLog, so the line is kept even if onLog throws.
     */
    private fun logLine(onLog: (String) -> Unit, message: String) {
        Log.i(TAG, message)
        onLog(message)
    }

    fun readBasicState(onLog: (String) -> Unit) {
        logLine(onLog, "DJI STATE: readBasicState izsaukts")

        try {
            // If onLog throws inside this try, the catch calls onLog again, and a second throw
            // escapes readBasicState.
            val connected: Boolean? = KeyManager.getInstance().getValue(
                KeyTools.createKey(ProductKey.KeyConnection)
            )

            logLine(onLog, "DJI STATE: product connected = $connected")
        } catch (t: Throwable) {
            // The class name is included because t.message may be null.
            logLine(onLog, "DJI STATE ERROR product: ${t::class.java.simpleName}: ${t.message}")
        }

        try {
            val location: LocationCoordinate3D? = KeyManager.getInstance().getValue(
                KeyTools.createKey(FlightControllerKey.KeyAircraftLocation3D)
            )

            logLine(onLog, "DJI STATE: aircraft location = $location")
        } catch (t: Throwable) {
            logLine(onLog, "DJI STATE ERROR location: ${t::class.java.simpleName}: ${t.message}")
        }

        try {
            val velocity: Velocity3D? = KeyManager.getInstance().getValue(
                KeyTools.createKey(FlightControllerKey.KeyAircraftVelocity)
            )

            logLine(onLog, "DJI STATE: aircraft velocity = $velocity")
        } catch (t: Throwable) {
            logLine(onLog, "DJI STATE ERROR velocity: ${t::class.java.simpleName}: ${t.message}")
        }

        try {
            val attitude: Attitude? = KeyManager.getInstance().getValue(
                KeyTools.createKey(FlightControllerKey.KeyAircraftAttitude)
            )

            logLine(onLog, "DJI STATE: aircraft attitude = $attitude")
        } catch (t: Throwable) {
            logLine(onLog, "DJI STATE ERROR attitude: ${t::class.java.simpleName}: ${t.message}")
        }
    }
}
