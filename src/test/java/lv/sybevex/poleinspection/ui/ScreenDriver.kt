/*
 * Lets tests operate MainActivity and wait on its results. launch must run first. Each action then
 * walks the view tree of the activity window or of the latest dialog and matches text exactly.
 * pump advances the paused main looper and also sleeps real time, so background threads and
 * servers can make progress. Results are read from the "PoleUI" log tag. importPoles writes a KML
 * file and feeds it through the file picker. gimbalNadir sends an absolute pitch of -90 through
 * KeyManager and ignores the outcome.
 */
package lv.sybevex.poleinspection.ui

import android.app.Dialog
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import dji.v5.stub.SimulatedAircraft
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Drives MainActivity the way an operator does: its buttons, dialogs and file picker. */
class ScreenDriver {
    /**
     * Set only by launch; screenText and press throw UninitializedPropertyAccessException before
     * that.
     */
    lateinit var activity: MainActivity
    private var controller: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    fun launch(dismissStartup: Boolean = true): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller!!.get()
        pump(1.5)
        // Dismisses whatever dialog was shown last during startup, if any.
        if (dismissStartup) ShadowDialog.getLatestDialog()?.dismiss()
        return activity
    }

    /** The gateway lives as long as the process: its flights stop before the next test's screen. */
    fun close() {
        // A test that never launched the screen has nothing to close.
        val running = controller ?: return
        press("APP CONTROL OFF")
        pump(0.5)
        // Ends the activity in lifecycle order: pause, then stop, then destroy.
        running.pause().stop().destroy()
    }

    /** Main-thread tasks, the gateway's threads and the servers get [seconds] of real time. */
    fun pump(seconds: Double) {
        // The step count is truncated: 1.5 s gives 30 steps of 50 ms, 0.2 s gives 4, and anything
        // under 0.05 s gives none.
        repeat((seconds * 20).toInt()) {
            // Runs the main-thread tasks due within the next 50 ms of looper time; the sleep then
            // gives real threads the same span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    fun log(): String = ShadowLog.getLogsForTag("PoleUI").joinToString("\n") { it.msg }

    fun awaitLog(text: String, seconds: Double = 40.0) {
        var left = seconds
        // Each pass pumps 0.2 s, so the 40 s default allows up to 200 passes before the assertion
        // below fails.
        while (text !in log() && left > 0) { pump(0.2); left -= 0.2 }
        // The failure message keeps only the last 3000 characters of the log.
        assertTrue("log lacks \"$text\":\n${log().takeLast(3000)}", text in log())
    }

    /**
     * Pre-order: each parent comes before its children, and the children follow in index order.
     */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Buttons and EditTexts extend TextView, so their texts are included as well.
     */
    fun screenText(): String = views(activity.window.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    /**
     * Clicks the first exact match in tree order; no match throws NoSuchElementException.
     */
    fun press(label: String) =
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text.toString() == label }.performClick()

    /**
     * With no dialog shown, the null from Robolectric fails here with a NullPointerException,
     * because the return type is non-null.
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun dialogText(dialog: Dialog = dialog()): String =
        views(dialog.window!!.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    /**
     * The default dialog is looked up at call time, so it is whichever dialog was shown most
     * recently before the click.
     */
    fun pressInDialog(label: String, dialog: Dialog = dialog()) {
        views(dialog.window!!.decorView).filterIsInstance<Button>().first { it.text.toString() == label }.performClick()
        pump(0.3)
    }

    fun chooseInDialog(position: Int) {
        (dialog() as AlertDialog).listView.performItemClick(null, position, position.toLong())
        pump(0.3)
    }

    fun takeOff() {
        press("PACELTIES")
        awaitLog("pacelšanās līdz ~7 m pabeigta")
    }

    /** Answers the system file picker with [file]. */
    fun pickFile(file: File) {
        // Takes the pending picker request, so a press that opens the picker must come first; the
        // result returns the file's Uri with RESULT_OK.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(Uri.fromFile(file)))
        pump(0.5)
    }

    /** A route of poles as a plain KML the importer reads, with the ids the status server knows. */
    fun importPoles(vararg poles: Triple<String, Double, Double>) {
        // Triples are (id, lat, lon), but KML writes coordinates as lon,lat,alt. Every pole gets
        // the same Dataset and TO_ID values.
        val placemarks = poles.joinToString("") { (id, lat, lon) ->
            "<Placemark><ExtendedData><Data name=\"ID\"><value>$id</value></Data><Data name=\"Dataset\"><value>LV-RIGA</value></Data>" +
                "<Data name=\"TO_ID\"><value>TO-17</value></Data></ExtendedData><Point><coordinates>$lon,$lat,0</coordinates></Point></Placemark>"
        }
        val file = File.createTempFile("route", ".kml").apply {
            writeText("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>$placemarks</Document></kml>")
        }
        press("KMZ IMPORTS")
        pickFile(file)
        // Three poles, for example, wait for "KMZ: ielādēti 3 stabi".
        awaitLog("KMZ: ielādēti ${poles.size} stabi")
    }

    /** A point [northM] metres north of the aircraft's start. */
    fun north(northM: Double): Pair<Double, Double> = (START_LAT + northM / 111_320.0) to START_LON

    companion object {
        const val START_LAT = 56.9496
        const val START_LON = 24.1052
    }
}

/** The operator tilts the gimbal straight down with the remote. */
fun gimbalNadir() {
    val rotation = dji.sdk.keyvalue.value.gimbal.GimbalAngleRotation().apply {
        mode = dji.sdk.keyvalue.value.gimbal.GimbalAngleRotationMode.ABSOLUTE_ANGLE
        pitch = -90.0
    }
    // Both callbacks do nothing, so a failed rotation goes unnoticed here.
    dji.v5.manager.KeyManager.getInstance().performAction(
        dji.sdk.keyvalue.key.KeyTools.createKey(dji.sdk.keyvalue.key.GimbalKey.KeyRotateByAngle),
        rotation,
        object : dji.v5.common.callback.CommonCallbacks.CompletionCallbackWithParam<dji.sdk.keyvalue.value.common.EmptyMsg> {
            override fun onSuccess(result: dji.sdk.keyvalue.value.common.EmptyMsg?) = Unit
            override fun onFailure(error: dji.v5.common.error.IDJIError) = Unit
        }
    )
}
