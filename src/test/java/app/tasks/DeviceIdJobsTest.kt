/*
 * Robolectric tests for the device-id jobs that TaskRunner runs for kinds 3, 4, 28, 5 and 26. The
 * tests check that a bind failure reaches its callback. They check that OaidHelper and OaidLoader
 * save the provider's id in the "oaid" preferences, keeping a stable requestId and a rising
 * requestCount, and that observers are told. The last test checks that deprecated id files are
 * deleted while other files stay.
 */
package app.tasks

import android.content.Context
import com.bytedance.applog.IOaidObserver
import com.bytedance.applog.oneid.IDBindCallback
import java.io.File
import java.nio.file.Files
import oaid.OaidLoader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tracking.DeprecatedFileCleaner
import tracking.OaidHelper
import tracking.OaidResult
import vendor.VendorOaidResult

@RunWith(RobolectricTestRunner::class)
class DeviceIdJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Same preferences file and key that OaidStore reads, so stored() sees exactly what the jobs
     * saved.
     */
    private val prefs = context.getSharedPreferences("oaid", Context.MODE_PRIVATE)
    /**
     * Collects the id of each Oaid the observer receives, in order.
     */
    private val seen = ArrayList<String?>()
    private val observer = object : IOaidObserver {
        override fun onOaidLoaded(oaid: IOaidObserver.Oaid) {
            seen.add(oaid.id)
        }
    }

    /**
     * Companion observer lists and the callback are static, so they are cleared after each test to
     * keep one test's state from reaching the next.
     */
    @After
    fun clear() {
        OaidHelper.observers().clear()
        OaidHelper.callback = null
        OaidLoader.observers()!!.clear()
    }

    /**
     * The !! fails the test at once if nothing was saved.
     */
    private fun stored() = JSONObject(prefs.getString("oaid", null)!!)

    @Test
    fun bindFailureIsReported() {
        val failures = ArrayList<String>()
        TaskRunner(object : IDBindCallback {
            override fun onFail(code: Int, message: String) {
                failures.add("$code $message")
            }
        }, 3).run()
        // The failure arrives as code -2 with a message that names a null url.
        assertEquals(listOf("-2 BindID http request error, url=null"), failures)
    }

    @Test
    fun helperStoresProviderIdAndNotifies() {
        val infos = ArrayList<Map<String, String>?>()
        OaidHelper.observers().add(observer)
        OaidHelper.callback = OaidHelper.Callback { infos.add(it) }
        // The lambda is the OaidProvider, returning a detailed result with trackLimited true.
        val helper = OaidHelper(context) { VendorOaidResult("id-4", true, "vendor") }
        TaskRunner(helper, 4).run()
        // Two runs against the same preferences: requestCount goes from 1 to 2 while requestId is
        // carried over from the first run.
        val first = stored()
        TaskRunner(helper, 4).run()
        val second = stored()
        assertEquals("id-4", second.getString("oaid"))
        assertEquals(1, first.getInt("requestCount"))
        assertEquals(2, second.getInt("requestCount"))
        assertEquals(first.getString("requestId"), second.getString("requestId"))
        assertEquals("vendor", second.getString("details"))
        assertEquals("id-4", OaidHelper.currentOaid)
        // oaidInfo holds the model's string map, so numbers and booleans appear as text.
        assertEquals("2", OaidHelper.oaidInfo!!["requestCount"])
        assertEquals("true", OaidHelper.oaidInfo!!["trackLimited"])
        // Observers are notified on every run, even when the id has not changed.
        assertEquals(listOf("id-4", "id-4"), seen)
        assertEquals(OaidHelper.oaidInfo, infos.last())
    }

    @Test
    fun helperWithoutProviderIdKeepsStoredId() {
        // The first run saves "stored"; the second provider returns no id at all.
        TaskRunner(OaidHelper(context) { OaidResult("stored", null) }, 4).run()
        val before = prefs.getString("oaid", null)
        OaidHelper.observers().add(observer)
        TaskRunner(OaidHelper(context) { OaidResult(null, null) }, 4).run()
        // A null id leaves the saved JSON unchanged, yet the observer still gets the saved id
        // once. trackLimited stays absent from the map because neither provider gave it.
        assertEquals(before, prefs.getString("oaid", null))
        assertEquals(listOf("stored"), seen)
        assertNull(OaidHelper.oaidInfo!!["trackLimited"])
    }

    @Test
    fun loaderStoresProviderId() {
        val loader = OaidLoader(context) { OaidResult("id-28", false) }
        TaskRunner(loader, 28).run()
        // The requestId from the first run must survive the second.
        val requestId = loader.oaidInfo!!["requestId"]
        TaskRunner(loader, 28).run()
        assertEquals("id-28", OaidLoader.currentOaid)
        assertEquals("2", loader.oaidInfo!!["requestCount"])
        assertEquals(requestId, stored().getString("requestId"))
        // A stored false is kept rather than dropped like a null.
        assertEquals("false", stored().get("trackLimited").toString())
        // The observer joins only before the third run, so it sees exactly one notification.
        OaidLoader.observers()!!.add(observer)
        TaskRunner(loader, 28).run()
        assertEquals(listOf<String?>("id-28"), seen)
    }

    @Test
    fun deprecatedFilesAreDeleted() {
        val names = listOf("openudid", "clientudid", "serial_number", "sim_serial_number", "udid", "device_id")
        // Kinds 5 and 26 both run the cleaner, each on fresh temp directories.
        for (kind in listOf(5, 26)) {
            val dirs = List(2) { Files.createTempDirectory("ids").toFile() }
            val files = dirs.flatMap { dir -> names.map { File(dir, "$it.dat") } }
            val kept = dirs.map { File(it, "other.dat") }
            (files + kept).forEach { it.writeText("x") }
            // Null and empty entries are passed alongside real paths, and the run must get past
            // them.
            TaskRunner(DeprecatedFileCleaner(listOf(null, "", dirs[0].path, dirs[1].path)), kind).run()
            // Only the six listed names with .dat are removed; other.dat survives in both
            // directories.
            assertTrue(files.none { it.exists() })
            assertTrue(kept.all { it.exists() })
        }
    }
}
