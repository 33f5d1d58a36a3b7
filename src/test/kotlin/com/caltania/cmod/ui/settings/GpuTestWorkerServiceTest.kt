/*
 * Sends CHECK messages to GpuTestWorkerService through the Messenger of its binder and returns the
 * answer from its FINISHED reply. The test uses this to show that a driver name is accepted only
 * as System or as an installed driver that has a meta.json.
 */
package com.caltania.cmod.ui.settings

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GpuTestWorkerServiceTest {
    private val worker = Robolectric.setupService(GpuTestWorkerService::class.java)

    private fun check(driver: String): String {
        var answer: String? = null
        // Replies are posted to the main looper, so this handler runs only while settle idles that
        // looper. Returning true marks each message as handled.
        val client = Messenger(Handler(Looper.getMainLooper()) {
            if (it.what == GpuTestWorkerService.FINISHED) answer = it.data.getString("answer")
            true
        })
        val request = Message.obtain(null, GpuTestWorkerService.CHECK).apply {
            data = Bundle().apply { putInt("id", 1); putString("driver", driver) }
            replyTo = client
        }
        Messenger(worker.onBind(null)).send(request)
        // Runs up to 100 rounds of a 20 ms sleep plus 20 ms of looper time. answer!! then fails
        // the test if no FINISHED reply arrived.
        repeat(100) { if (answer == null) { Thread.sleep(20); ComposeScreens.settle(20) } }
        return answer!!
    }

    @Test
    fun onlyTheSystemDriverOrAnInstalledOneIsTested() {
        // A path with .. segments is refused with the same error as a driver that is not
        // installed.
        assertEquals("ERROR\tDriver is not installed or metadata is missing", check("../../shared_prefs"))
        assertEquals("ERROR\tDriver is not installed or metadata is missing", check("turnip"))
        // A turnip folder holding a meta.json with an empty JSON object is enough for turnip to be
        // tested.
        File(worker.filesDir, "contents/adrenotools/turnip").mkdirs()
        File(worker.filesDir, "contents/adrenotools/turnip/meta.json").writeText("{}")
        assertTrue(check("turnip").startsWith("READY\tturnip\t"))
        assertTrue(check("System").startsWith("READY\tSystem\t"))
    }
}
