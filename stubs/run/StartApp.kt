// Start command (stand-in for a device): runs PoleInspectionApp and MainActivity under Robolectric with the
// DJI stand-in (stubs/dji) and the local servers (stubs/servers), saves target/main-screen.png and prints the
// screen's texts. Run: mvn -q test -Dtest=StartApp  (optional -Dapp.press="PACELTIES,N" presses controls first)
package lv.sybevex.poleinspection.run

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.time.Duration
import lv.sybevex.poleinspection.keystore.AndroidKeyStoreStandIn
import lv.sybevex.poleinspection.servers.LocalServers
import lv.sybevex.poleinspection.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        LocalServers.start()
        AndroidKeyStoreStandIn.install()
        // Robolectric reports no free space unless told; the archive screen checks it before building a ZIP.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 1_000_000, 1_000_000, 1_000_000)
        // The server offers the installed version, so the startup dialog reports the app as current.
        val apk = File("target/servers/pole-inspection-65037.apk").apply { parentFile.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }
        LocalServers.setApk(apk, 65037, "6.5.37")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(3.0)
        ShadowDialog.getLatestDialog()?.let { dialog ->
            println("== DIALOG")
            texts(dialog.window!!.decorView).forEach(::println)
            dialog.dismiss()
        }
        System.getProperty("app.press").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { label ->
            val button = views(activity.window.decorView).filterIsInstance<Button>().first { it.text.toString() == label }
            button.performClick()
            run(15.0)
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== SCREEN (${root.width}x${root.height}) saved to ${png.absolutePath}")
        texts(root).forEach(::println)
        // A dialog that a pressed control opened (e.g. the mission archive screen).
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("== DIALOG")
            texts(dialog.window!!.decorView).forEach(::println)
        }
        LocalServers.stop()
    }

    /** Lets the main thread, the gateway's threads and the server work for [seconds] of real time. */
    private fun run(seconds: Double) {
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(root: View): List<String> = views(root)
        .filter { it is TextView && it.isShown && it.text.isNotBlank() }
        .map { (if (it is Button) "[${(it as TextView).text}]" else (it as TextView).text.toString()) }
}
