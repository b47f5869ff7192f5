/*
 * Tests the RTK profile flow through the screen. An empty user name keeps the dialog open with a
 * message. A saved profile is applied to the simulated aircraft and stored without the plain user
 * or password. The keep-alive service applies it again after a disconnect and reconnect, and
 * deleting removes it from the store. Each test first starts LocalServers, installs
 * AndroidKeyStoreStandIn and resets SimulatedAircraft, and it closes the screen afterwards.
 */
package lv.sybevex.poleinspection.ui

import android.content.Intent
import android.widget.EditText
import dji.sdk.keyvalue.value.rtkbasestation.RTKCustomNetworkSetting
import dji.v5.manager.aircraft.rtk.RTKCenter
import dji.v5.stub.SimulatedAircraft
import lv.sybevex.poleinspection.dji.RtkProfileStore
import lv.sybevex.poleinspection.keystore.AndroidKeyStoreStandIn
import lv.sybevex.poleinspection.runtime.InspectionKeepAliveService
import lv.sybevex.poleinspection.runtime.InspectionRuntime
import lv.sybevex.poleinspection.servers.LocalServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RtkProfileTest {
    private val screen = ScreenDriver()
    private val rtkSettings get() = RTKCenter.getInstance().customRTKManager.customNetworkRTKSettings

    @Before
    fun start() {
        LocalServers.start()
        AndroidKeyStoreStandIn.install()
        SimulatedAircraft.reset()
    }

    @After
    fun stop() = screen.close()

    private fun openEditor(user: String, password: String) {
        screen.press("RTK PROFILS")
        screen.pump(1.0)
        // The order follows the depth-first walk in ScreenDriver.views, which makes the first
        // EditText the user name and the second the password.
        val fields = screen.views(screen.dialog().window!!.decorView).filterIsInstance<EditText>()
        fields[0].setText(user)
        fields[1].setText(password)
    }

    @Test
    fun profileIsSavedEncryptedStartsTheServiceIsReappliedOnReconnectAndDeleted() {
        val activity = screen.launch()
        openEditor("", "secret")
        screen.pressInDialog("SAGLABĀT UN STARTĒT")
        screen.pump(0.5)
        // A rejected save leaves the message in the dialog's text.
        assertTrue(screen.dialogText(), "RTK lietotājvārds nav ievadīts" in screen.dialogText())

        openEditor("user1", "secret")
        screen.pressInDialog("SAGLABĀT UN STARTĒT")
        screen.awaitLog("RTK PROFILS: saglabāts dronam 000001")
        assertEquals("user1", rtkSettings.userName)
        assertTrue(screen.screenText(), "RTK PROFILS SAGLABĀTS" in screen.screenText())
        // The store writes through the process-wide gateway's context, which may be an earlier test's application.
        val storeContext = InspectionRuntime.gateway().appContext
        val stored = storeContext.getSharedPreferences("poleinspection_secure_rtk_profiles_v1", 0).all.values.joinToString()
        // Passes only if something is stored and neither the user name nor the password appears in
        // plain text in any stored value.
        assertTrue(stored, stored.isNotEmpty() && "secret" !in stored && "user1" !in stored)

        // With keep-alive running, a reconnected aircraft gets its stored profile again.
        screen.press("KEEP-ALIVE: IZSL.")
        // Robolectric records the service start made by the button press without running it, so
        // the test builds the service from that intent and delivers its first command.
        val service = Robolectric.buildService(InspectionKeepAliveService::class.java, shadowOf(activity.application).nextStartedService)
            .create().startCommand(0, 1)
        RTKCenter.getInstance().customRTKManager.setCustomNetworkRTKSettings(RTKCustomNetworkSetting())
        SimulatedAircraft.setConnected(false)
        SimulatedAircraft.setConnected(true)
        screen.pump(2.0)
        assertEquals("user1", rtkSettings.userName)
        // The stop action arrives as a second command, with startId 2.
        service.withIntent(Intent(activity, InspectionKeepAliveService::class.java).setAction(InspectionKeepAliveService.ACTION_STOP))
            .startCommand(0, 2)

        screen.pressInDialog("DZĒST PROFILU")
        screen.awaitLog("RTK PROFILS: izdzēsts dronam 000001")
        // After deletion, loading by the aircraft serial gives null.
        assertNull(RtkProfileStore(storeContext).load("SIMM4E00000001"))
    }
}
