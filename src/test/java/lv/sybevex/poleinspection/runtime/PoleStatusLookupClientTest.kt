package lv.sybevex.poleinspection.runtime

import android.app.Application
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import lv.sybevex.poleinspection.servers.LocalServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PoleStatusLookupClientTest {
    @Before
    fun startServers() = LocalServers.start()

    private fun lookup(objectId: String, dataset: String?, toId: String?): PoleStatusLookupClient.Snapshot? {
        val result = CompletableFuture<PoleStatusLookupClient.Snapshot?>()
        PoleStatusLookupClient.lookupAsync(objectId, dataset, toId) { result.complete(it) }
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun lookupGivesThePolesStatusFromTheServerAndNullForAnUnknownPole() {
        // The search also returns P-10021; only the exact id counts, dataset case aside.
        val snapshot = lookup("P-1002", "lv-riga", "TO-17")
        assertEquals("pending", snapshot?.status)
        assertEquals(0, snapshot?.photoCount)
        assertNull(lookup("P-9999", null, null))
        // A pole the server holds without a dataset (JSON null) still matches a request that names one.
        assertEquals("done", lookup("P-3001", "LV-RIGA", "TO-9")?.status)
    }
}
