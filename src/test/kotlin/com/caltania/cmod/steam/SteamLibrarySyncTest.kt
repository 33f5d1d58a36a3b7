/*
 * Unit tests of SteamLibrarySync.step and SteamLogonResult, run with a fake gateway and without
 * Android or the network.
 */
package com.caltania.cmod.steam

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class SteamLibrarySyncTest {
    /**
     * The fake reports packages 10 and 20 and app 220. It returns every requested package except
     * those in missing, no tokens, and every requested app.
     */
    private class Steam(val missing: Set<Int> = emptySet()) : SteamLibrarySync.Gateway {
        override fun snapshot() = """{"packages":[{"id":10},{"id":20}],"owned_apps":[{"id":220}]}"""
        override fun packages(ids: List<Int>, tokens: List<Long>) = ids.toSet() - missing
        override fun tokens(ids: List<Int>) = emptyMap<Int, Long>()
        override fun apps(ids: List<Int>, tokens: List<Long>) = ids.toSet()
    }

    @Test fun aPackageSteamNeverReturnsStopsTheSyncOnTheThirdMiss() {
        val sync = SteamLibrarySync()
        // Package 20 is withheld on every step: two misses leave error empty, and the third ends
        // loading with an error.
        repeat(2) { sync.step(Steam(setOf(20)), true, 0) }
        assertEquals("", sync.error)
        sync.step(Steam(setOf(20)), true, 0)
        assertFalse(sync.loading)
        assertEquals("Steam returned incomplete package metadata. Reload the library to retry.", sync.error)
    }

    @Test fun licensesMissingFor45SecondsEndTheSync() {
        val sync = SteamLibrarySync()
        // The third argument acts as a clock in milliseconds: 45_999 is 44_999 after this first
        // step, which is under the limit, while 46_000 reaches 45_000.
        sync.step(Steam(), false, 1_000)
        sync.step(Steam(), false, 45_999)
        assertEquals("", sync.error)
        sync.step(Steam(), false, 46_000)
        assertEquals("Steam did not return your licenses. Try loading the library again.", sync.error)
    }

    @Test fun packagesFillTheFirstHalfAndAppsFinishTheSync() {
        val sync = SteamLibrarySync()
        // One complete step brings progress to 50, and two more reach 100 along with the
        // up-to-date message.
        sync.step(Steam(), true, 0)
        assertEquals(50, sync.progress)
        sync.step(Steam(), true, 0)
        sync.step(Steam(), true, 0)
        assertEquals(100, sync.progress)
        assertEquals("Steam library is up to date", sync.message)
    }

    @Test fun aLogonResultReadsField1AndOnlySomeCodesDropTheSavedLogin() {
        // Bytes 8,5 give 5. With 0x10 first, the fallback 84 is returned. A lone 8 gives null even
        // with a fallback of 2.
        assertEquals(5, SteamLogonResult.code(byteArrayOf(8, 5), 1))
        assertEquals(84, SteamLogonResult.code(byteArrayOf(0x10, 1), 84))
        assertNull(SteamLogonResult.code(byteArrayOf(8), 2))
        // Code 5 drops the saved login, but 84 does not.
        assertEquals(true, SteamLogonResult.requiresNewLogin(5))
        assertEquals(false, SteamLogonResult.requiresNewLogin(84))
    }
}
