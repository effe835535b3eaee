/*
 * Drives the settings tab of MainActivity under Robolectric against the shared test server. It
 * checks that each control stores its preference, asks for permissions before switching a feature
 * on, and reaches the server. Each test signs in first with signIn, then calls settings(), which
 * builds a fresh activity, opens the settings tab and stores the activity in the field a. The
 * helpers v, click, switch and answer all read from a, so settings() must run before any of them.
 * Server answers are posted to the main looper, so the tests wait with waitFor or idle rather than
 * fixed sleeps.
 */
package nl.lorritec

import android.Manifest
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * Set only by settings(). Reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var a: MainActivity

    /**
     * Runs the main looper two seconds ahead so that hint and switch animations started in this
     * test end here and do not spill into the next test.
     */
    @org.junit.After
    fun settle() = finishAnimations()

    private fun settings(): MainActivity {
        // setup() creates, starts and resumes the activity. The idle after select lets the tab
        // switch finish before any view is looked up.
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.select(R.id.nav_settings)
        idle()
        return a
    }

    /**
     * Searches the whole activity hierarchy, so only views of the currently shown tab are found.
     * The cast to T is unchecked.
     */
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    /**
     * Idling after the click runs the work the listener posted, so assertions see its effect.
     */
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    /**
     * Setting isChecked on the result fires the change listener at once. The tests rely on this to
     * toggle preferences without a click.
     */
    private fun switch(id: Int) = v<MaterialSwitch>(id)

    /** Answers the permission request the screen made. */
    private fun answer(grant: Boolean) {
        // Replies to the most recent request with the same request code and permissions, all
        // granted or all denied. The idle lets the switch react to the answer.
        val req = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        idle()
    }

    @Test
    fun serverAddressIsCheckedAndRenamingTakesTheServersName() {
        // The returned user name lets OtherPhone join the same account.
        val user = signIn()
        // A phone named "Bedroom" is registered first. When this phone then saves "Bedroom", the
        // name ends up as "Bedroom 2", both in prefs and on the server.
        OtherPhone(user, "secret123", "Bedroom")
        settings()
        v<EditText>(R.id.serverUrl).setText("http://server.example")
        click(R.id.saveName)
        assertEquals("Enter an https:// address", lastToast())
        v<EditText>(R.id.serverUrl).setText("https://a.b")
        click(R.id.saveName)
        assertEquals("Enter an https:// address", lastToast())

        // The trailing slash is dropped: saving url + "/" stores exactly url.
        v<EditText>(R.id.serverUrl).setText(Stub.server.url + "/")
        v<EditText>(R.id.deviceName).setText("Bedroom")
        click(R.id.saveName)
        // The "Saved" status and the rename arrive separately, so each gets its own wait.
        waitFor("saved") { v<TextView>(R.id.regStatus).text == "Saved" }
        waitFor("renamed") { prefs().deviceName == "Bedroom 2" }
        assertEquals(Stub.server.url, prefs().serverUrl)
        assertEquals("Bedroom 2", Stub.server.device(prefs().deviceId)!!.name)
    }

    @Test
    fun logoutSignsOutClearsAndStopsTheServices() {
        signIn()
        // BLE is turned on before logout so the test can prove that logout clears it.
        prefs().bleEnabled = true
        settings()
        click(R.id.logout)
        // Logout only proceeds after its confirmation dialog is accepted.
        dialog().press(BUTTON_POSITIVE)
        waitFor("logged out") { v<TextView>(R.id.regStatus).text == "Logged out" }
        // The server still knows the device (device() is non-null) but marks it as signed out.
        assertFalse(Stub.server.device(prefs().deviceId)!!.signedIn)
        assertFalse(prefs().registered)
        assertFalse(prefs().bleEnabled)
        assertEquals(View.VISIBLE, v<View>(R.id.loginArea).visibility)
        // Drains the stopped-service queue until it returns null. The set ignores order and
        // repeats, and it must hold exactly these two services.
        val stopped = generateSequence { shadowOf(app()).nextStoppedService }.map { it.component?.className }.toSet()
        assertEquals(setOf(BleBeaconService::class.java.name, ListenService::class.java.name), stopped)
    }

    @Test
    fun switchesAreStoredAndAskForTheirPermissionsFirst() {
        signIn()
        settings()
        // These four switches need no permission, so their preferences change as soon as they are
        // set.
        switch(R.id.voiceMax).isChecked = true
        switch(R.id.voiceSilent).isChecked = true
        switch(R.id.locationOnAlarm).isChecked = false
        switch(R.id.heartbeatLocation).isChecked = false
        assertTrue(prefs().voiceMaxVolume && prefs().voiceThroughSilent)
        assertFalse(prefs().locationOnAlarm || prefs().heartbeatLocation)

        // The Bluetooth adapter is turned on before the help-network switch is used; the later
        // check expects exactly one active BLE scan.
        shadowOf(app().getSystemService(android.bluetooth.BluetoothManager::class.java).adapter).setEnabled(true)
        // Without the permissions, switching on asks for them. Denying turns the switch back off
        // and leaves the preference false.
        switch(R.id.helpNetwork).isChecked = true
        answer(grant = false)
        assertFalse(switch(R.id.helpNetwork).isChecked || prefs().helpNetwork)
        // Allowed (in the system's settings): now it goes on.
        shadowOf(app()).grantPermissions(*OfflineNetwork.PERMISSIONS)
        // With the permissions already held, no request is made. The switch stays on and one BLE
        // scan starts.
        switch(R.id.helpNetwork).isChecked = true
        assertTrue(prefs().helpNetwork)
        assertEquals(1, shadowOf(app().getSystemService(android.bluetooth.BluetoothManager::class.java).adapter.bluetoothLeScanner).activeScans.size)

        switch(R.id.listenClap).isChecked = true
        // The clap switch asks for RECORD_AUDIO and nothing else.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        answer(grant = false)
        assertFalse(switch(R.id.listenClap).isChecked || prefs().listenClap)
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        switch(R.id.listenClap).isChecked = true
        assertTrue(prefs().listenClap)
        // Once the permission is held, switching on stores the preference and starts
        // ListenService.
        assertEquals(ListenService::class.java.name, shadowOf(app()).nextStartedService.component?.className)
    }

    @Test
    fun appLockAsksTheBiometricPromptToChangeAndAtStart() {
        signIn()
        // Makes BiometricManager report that authentication is possible, so the lock can be used.
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
            app().getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // The lock is on before the activity is built, so the content stays INVISIBLE until the
        // prompt succeeds.
        prefs().appLock = true
        settings()
        assertEquals(View.INVISIBLE, v<View>(android.R.id.content).visibility)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(View.VISIBLE, v<View>(android.R.id.content).visibility)

        // Turning the lock off also needs a successful prompt. The preference changes only after
        // that.
        switch(R.id.lockSwitch).isChecked = false
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertFalse(prefs().appLock)
        switch(R.id.lockSwitch).isChecked = true
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertTrue(prefs().appLock)
        assertEquals("App lock on", lastToast())
        switch(R.id.lockSwitch).isChecked = false
        idle()
        // A failed prompt leaves the lock on and flips the switch back to checked.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, "refused")
        idle()
        assertTrue(prefs().appLock)
        assertTrue(switch(R.id.lockSwitch).isChecked)

        // Another screen opened in the unlocked app, which was last left long ago: no new prompt.
        AppLock::class.java.getDeclaredField("leftAt").apply { isAccessible = true }.setLong(null, 0L)
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // The new activity is visible straight after setup, with no prompt answered.
        assertEquals(View.VISIBLE, next.findViewById<View>(android.R.id.content).visibility)
    }

    @Test
    fun languageSoundsChecklistShareAndAbout() {
        signIn()
        // Gives every media source a 300 ms duration and no preparation delay, so sound previews
        // can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        settings()
        click(R.id.language)
        // The language takes effect at once: Lang.current returns "de".
        dialog().choose("Deutsch")
        assertEquals("de", Lang.current(a))

        click(R.id.alarmSound)
        dialog().choose("Fire bell")
        // A sound is stored only after it is chosen and the positive button is pressed. The key
        // "fire" is stored, and the row's subtitle shows the label.
        dialog().press(BUTTON_POSITIVE)
        assertEquals("fire", prefs().alarmSound)
        assertEquals("Fire bell", v<View>(R.id.alarmSound).findViewById<TextView>(R.id.subtitle).text.toString())

        val rows = v<LinearLayout>(R.id.checklist)
        // The checklist shows one row per entry of Checks.all.
        assertEquals(Checks.all(a).size, rows.childCount)
        // Finds the row by its label and taps its fix button. first throws if no row has that
        // label.
        fun fix(label: String) = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.label).text == label }.findViewById<View>(R.id.fix).performClick()
        fix("Microphone")
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        fix("Show over other apps")
        // The overlay row opens the system overlay settings instead of asking for a permission.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)

        click(R.id.share)
        // Peeks so the chooser intent stays queued for the read that follows.
        waitFor("share sheet") { shadowOf(app()).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the actual send intent in EXTRA_INTENT. The shared text is in that
        // inner intent.
        val text = shadowOf(app()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("${Stub.server.url}/app"))
        // The invite code is the first line made of exactly eight capital letters or digits. first
        // throws if there is none.
        val code = text.lines().first { it.matches(Regex("[A-Z0-9]{8}")) }
        assertTrue(text.contains("Valid for 7 days"))
        // The shared code differs from the one accountInvite() returns.
        assertTrue(Stub.server.accountInvite() != code)

        click(R.id.about)
        // Joins the text of every TextView in the About dialog.
        val about = dialog().findViewById<View>(android.R.id.content)!!.all<TextView>().joinToString("\n") { it.text }
        assertTrue(about.contains("Version 1.0") && about.contains("Server: ${Stub.server.url}"))
    }
}
