/*
 * Checks the update feature's pure rules and its persistence and broadcast handling under
 * Robolectric. These cover download URL and resume rules, reconciling a saved download status
 * against what is observed, install eligibility, the status store's round trip, and how install
 * results reach the InstallEvents listener.
 */
package com.lantavo.app.system.update

import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * Plain http passes only when the second argument is true, and other schemes never pass.
     * Resuming keeps the bytes already on disk only on a 206 reply with 0 < have < total; a
     * complete file, a 200 reply or nothing on disk all restart at 0.
     */
    @Test fun downloadRules() {
        assertTrue(isAllowedUrl("https://x.example/a.apk", false))
        assertFalse(isAllowedUrl("http://x.example/a.apk", false))
        assertTrue(isAllowedUrl("http://x.example/a.apk", true))
        assertFalse(isAllowedUrl("ftp://x.example/a.apk", true))
        assertEquals(400L, resumeStart(400, 1000, 206))
        assertEquals(0L, resumeStart(1000, 1000, 206))
        assertEquals(0L, resumeStart(400, 1000, 200))
        assertEquals(0L, resumeStart(0, 1000, 206))
        val day = 24 * 60 * 60 * 1000L
        // The staleness boundary is exclusive: a gap of exactly 86,400,000 ms is not stale, and
        // 86,400,001 is.
        assertFalse(isStalePart(0, day))
        assertTrue(isStalePart(0, day + 1))
    }

    @Test fun reconcileTrustsOnlyWhatTheWorldBacks() {
        val running = DownloadStatus(STATE_RUNNING, 10, 100, null, 43, "4.3")
        // A status whose versionCode is not above the installed 42 resets to the default, whatever
        // the two flags say.
        assertEquals(DownloadStatus(), reconcile(running.copy(versionCode = 42), 42, true, true))
        // A RUNNING status survives only while the fourth argument is true; otherwise it becomes
        // FAILED with "network".
        assertEquals(running.copy(state = STATE_FAILED, failure = "network"), reconcile(running, 42, false, false))
        assertEquals(running, reconcile(running, 42, false, true))
        val ready = running.copy(state = STATE_READY)
        // A READY status survives only while the third argument is true.
        assertEquals(DownloadStatus(), reconcile(ready, 42, false, true))
        assertEquals(ready, reconcile(ready, 42, true, false))
        val failed = running.copy(state = STATE_FAILED, failure = "checksum")
        // FAILED and idle statuses pass through unchanged even with both flags false.
        assertEquals(failed, reconcile(failed, 42, false, false))
        val idle = DownloadStatus(versionCode = 1)
        assertEquals(idle, reconcile(idle, 42, false, false))
        // percentOf returns 512/2048 = 25, gives 0 for a zero total instead of dividing, and caps
        // 300 of 200 at 100.
        assertEquals(25, percentOf(512, 2048))
        assertEquals(0, percentOf(5, 0))
        assertEquals(100, percentOf(300, 200))
    }

    @Test fun installRules() {
        // Two empty signer sets do not match, set order is ignored, and a strict subset is
        // rejected.
        assertFalse(sameSigners(emptySet(), emptySet()))
        assertTrue(sameSigners(setOf("a", "b"), setOf("b", "a")))
        assertFalse(sameSigners(setOf("a"), setOf("a", "b")))
        // An update needs the same package name and a strictly higher version code; a null package
        // or null version is rejected.
        assertTrue(isInstallableUpdate("com.lantavo.app", 42, "com.lantavo.app", 43))
        assertFalse(isInstallableUpdate("com.lantavo.app", 42, "com.lantavo.app", 42))
        assertFalse(isInstallableUpdate("com.lantavo.app", 42, "com.other", 43))
        assertFalse(isInstallableUpdate("com.lantavo.app", 42, null, 43))
        assertFalse(isInstallableUpdate("com.lantavo.app", 42, "com.lantavo.app", null))
    }

    @Test fun statusStoreRoundTripsAndANullFailureReadsBackNull() {
        val store = UpdateStatusStore(RuntimeEnvironment.getApplication())
        assertEquals(DownloadStatus(), store.read())
        val failed = DownloadStatus(STATE_FAILED, 0, 100, "checksum", 43, "4.3")
        store.write(failed)
        assertEquals(failed, store.read())
        store.write(failed.copy(state = STATE_RUNNING, failure = null))
        // Writing a null failure over a stored one must clear it rather than leave "checksum"
        // behind.
        assertNull(store.read().failure)
    }

    @Test fun installSuccessIsSilentAndAResultWithoutAStatusIsAFailure() {
        val ctx = RuntimeEnvironment.getApplication()
        val statuses = mutableListOf<Int>()
        // The listener is global, so it is reset in finally to keep it out of later tests.
        InstallEvents.listener = { statuses += it }
        try {
            // A success result emits nothing; an intent with no EXTRA_STATUS is reported as
            // STATUS_FAILURE.
            InstallResultReceiver().onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
            InstallResultReceiver().onReceive(ctx, Intent())
            assertEquals(listOf(PackageInstaller.STATUS_FAILURE), statuses)
        } finally {
            InstallEvents.listener = null
        }
    }
}
