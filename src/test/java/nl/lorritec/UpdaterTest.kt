/*
 * Tests the app's update path against releases that each test puts on the shared server. A check
 * started from the settings button either reports that the app is up to date or opens a
 * package-installer session. UpdateWorker and Updater.checkAndInstall cover automatic checks,
 * including the install permission, retries and a recently blocked version. UpdateReceiver turns
 * installer outcomes into notifications and preferences. Notifications are read under id 7.
 */
package nl.lorritec

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.view.View
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import nl.lorritec.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * These are getters, so each use fetches the service again from the current application.
     */
    private val nm get() = app().getSystemService(NotificationManager::class.java)
    private val installer get() = app().packageManager.packageInstaller

    /**
     * Clears the release so that later tests find none on the server.
     */
    @After
    fun noRelease() { Stub.server.release = null }

    private fun release(code: Long, size: Int = 150_000) {
        // Builds a release with code, name "<code>.0" and a payload of size bytes. Example:
        // release(2) gives name "2.0" and 150000 bytes.
        Stub.server.release = StubServer.Release(code, "$code.0", ByteArray(size) { it.toByte() })
    }

    /**
     * Returns the title of the notification with that id, or null when none is posted.
     */
    private fun notice(id: Int = 7) = shadowOf(nm).getNotification(id)?.extras?.getCharSequence("android.title")?.toString()

    @Test
    fun manualCheckFromSettingsIsUpToDateOrInstallsTheNewerRelease() {
        signIn()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.select(R.id.nav_settings)
        idle()
        release(1)
        a.findViewById<View>(R.id.update).performClick()
        // Release 1 gives the "newest version (1.0)" toast and starts no install.
        waitFor("up to date") { lastToast() == "You have the newest version (1.0)" }

        release(2)
        // With installs allowed, release 2 opens exactly one installer session for this package
        // and records 2 as the pending version.
        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        a.findViewById<View>(R.id.update).performClick()
        waitFor("installing") { lastToast() == "Installing 2.0…" }
        val session = installer.mySessions.single()
        assertEquals(app().packageName, session.appPackageName)
        assertEquals(2L, prefs().pendingUpdateVersion)
    }

    @Test
    fun automaticCheckAsksForTheInstallPermissionAndSkipsARecentlyBlockedVersion() {
        signIn()
        release(3)
        // Runs UpdateWorker on its own thread and blocks on get() for its result.
        fun work() = TestWorkerBuilder.from(app(), UpdateWorker::class.java, Executors.newSingleThreadExecutor()).build().startWork().get()
        // With installs not allowed, the worker still succeeds. It posts "Update available: 3.0",
        // and tapping that notification opens the unknown-app-sources settings.
        shadowOf(app().packageManager).setCanRequestPackageInstalls(false)
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals("Update available: 3.0", notice())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(shadowOf(nm).getNotification(7).contentIntent).savedIntent.action)
        Stub.server.release = null
        // With no release on the server, the worker asks to be retried.
        assertEquals("a failed check is tried again", ListenableWorker.Result.retry(), work())
        release(3)

        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        // A version blocked just now is skipped by the automatic check but installed by a manual
        // one.
        prefs().updateBlockedVersion = 3
        prefs().updateBlockedAt = System.currentTimeMillis()
        assertEquals(Updater.Check.Skipped, Updater.checkAndInstall(app()))
        assertTrue(Updater.checkAndInstall(app(), manual = true) is Updater.Check.Installing)

        release(4, size = 1000)
        // A 1000-byte release makes the manual check return Failed.
        assertTrue(Updater.checkAndInstall(app(), manual = true) is Updater.Check.Failed)
    }

    @Test
    fun installOutcomesAreHandledByUpdateReceiver() {
        fun outcome(status: Int, message: String? = null, confirm: Intent? = null) {
            // Sends UpdateReceiver an explicit broadcast carrying version name 5.0, the installer
            // status, a message and an optional confirm intent, then idles.
            app().sendBroadcast(Intent(app(), UpdateReceiver::class.java).putExtra("versionName", "5.0")
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
                .putExtra(Intent.EXTRA_INTENT, confirm))
            idle()
        }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action posts "Update 5.0 ready" and starts the confirm intent right away.
        outcome(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm = confirm)
        assertEquals("Update 5.0 ready", notice())
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app()).nextStartedActivity.action)

        // Clearing the notifications first lets the next assertion see only what the generic
        // failure posts.
        nm.cancelAll()
        prefs().pendingUpdateVersion = 5
        // A generic failure posts no notification and blocks no version.
        outcome(PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED: Duplicate package")
        assertNull(notice())
        assertEquals(0L, prefs().updateBlockedVersion)
        // A policy block posts a notification that opens security settings and stores 5 as the
        // blocked version.
        outcome(PackageInstaller.STATUS_FAILURE_BLOCKED, "Install blocked by policy")
        assertEquals("Update 5.0 blocked", notice())
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(shadowOf(nm).getNotification(7).contentIntent).savedIntent.action)
        assertEquals(5L, prefs().updateBlockedVersion)
        // A storage failure with an empty message still posts "failed".
        outcome(PackageInstaller.STATUS_FAILURE_STORAGE, "")
        assertEquals("Update 5.0 failed", notice())
    }
}
