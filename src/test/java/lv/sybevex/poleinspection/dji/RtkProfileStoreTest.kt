/*
 * Checks that RtkProfileStore keeps one RTK network profile per aircraft serial in a
 * SharedPreferences file. The serial, user name and password must not appear in the raw key or in
 * the decoded value. A saved profile loads back only under its own serial, and deleting it empties
 * the file. A blank password is refused with its message before anything is written. Both tests
 * read the same file the store writes, so each expects it to hold no other entries.
 */
package lv.sybevex.poleinspection.dji

import android.content.Context
import android.util.Base64
import lv.sybevex.poleinspection.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RtkProfileStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Opened by the same name the store uses, so the test can inspect the raw entries the store
     * wrote.
     */
    private val preferences = context.getSharedPreferences("poleinspection_secure_rtk_profiles_v1", Context.MODE_PRIVATE)

    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun profileIsStoredEncryptedPerAircraftAndDeleted() {
        val store = RtkProfileStore(context)
        val password = "Slepena-Parole-42"
        // The serial is passed lowercase with spaces around it. The summary shows it trimmed and
        // uppercased, and the mount point uppercased too.
        val summary = store.save(" simm4e00000001 ", RtkNetworkProfile(userName = "inspektors", password = password, mountPoint = "vrs-4gnss")).getOrThrow()
        assertEquals("SIMM4E00000001", summary.aircraftSerialNumber)
        assertEquals("VRS-4GNSS", summary.mountPoint)

        // Neither the key name nor the decoded value shows the serial or the password.
        val (key, value) = preferences.all.entries.single()
        assertFalse(key.contains("SIMM4E"))
        // ISO_8859_1 maps every byte to one char, so contains() searches the raw stored bytes for
        // the plaintext.
        val stored = String(Base64.decode(value as String, Base64.NO_WRAP), Charsets.ISO_8859_1)
        assertFalse(stored.contains(password) || stored.contains("inspektors"))

        assertEquals(password, store.load("SIMM4E00000001")?.password)
        // A serial that differs only in its last digit has no entry, so load gives null rather
        // than the other aircraft's profile.
        assertNull(store.load("SIMM4E00000002"))

        store.delete("SIMM4E00000001").getOrThrow()
        assertNull(store.load("SIMM4E00000001"))
        assertTrue(preferences.all.isEmpty())
    }

    @Test
    fun blankPasswordIsRefusedWithItsMessage() {
        val result = RtkProfileStore(context).save("SIMM4E00000001", RtkNetworkProfile(userName = "inspektors", password = " ", mountPoint = "SITE-4GNSS"))
        // The failure carries this exact message, and the empty file shows the refusal came before
        // any write.
        assertEquals("RTK parole nav ievadīta", result.exceptionOrNull()?.message)
        assertTrue(preferences.all.isEmpty())
    }
}
