/*
 * Drives the settings screen of MainActivity under Robolectric against the stub server to check
 * several sign-in flows: a second step by authenticator app or by e-mail, Google sign-in through
 * GoogleIdStandIn, a password reset with a mailed code, and sign-up with an e-mail. Each test adds
 * a unique user to the server and opens settings with settings(). It then types into the form and
 * presses dialog buttons, and waits for status text, toasts, dialog messages, server records or
 * prefs().registered. A later sign-in is made by clearing prefs().registered and building a new
 * activity. After each test the Google account is cleared and animations are finished, so the next
 * test starts with no Google account.
 */
package nl.lorritec

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.TextView
import nl.lorritec.stubs.GoogleIdStandIn
import nl.lorritec.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountAuthTest {
    /**
     * Replaced by each call to settings(); the helpers below read views from whichever activity
     * was built last.
     */
    private lateinit var a: MainActivity

    @After
    fun noGoogleAccount() { GoogleIdStandIn.account = null; finishAnimations() }

    /**
     * The prefs are set before the activity is built, so it starts onboarded and pointed at the
     * stub server; then the settings tab is opened and pending work is run.
     */
    private fun settings(): MainActivity {
        prefs().onboarded = true
        prefs().serverUrl = Stub.server.url
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.select(R.id.nav_settings)
        idle()
        return a
    }

    private fun field(id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    private fun click(id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun status() = a.findViewById<TextView>(R.id.regStatus).text.toString()
    /**
     * Writes into the last EditText of the shown dialog, which here is the box for the code.
     */
    private fun dialogText(text: String) { dialog().findViewById<View>(android.R.id.content)!!.all<EditText>().last().setText(text) }
    private fun signInWithForm(user: String, password: String) {
        field(R.id.username, user); field(R.id.password, password); click(R.id.save)
    }

    @Test
    fun authenticatorSetUpInSecurityThenSignInAsksForItsCode() {
        val user = Stub.unique("tom")
        Stub.server.addUser(user, "secret123")
        settings()
        signInWithForm(user, "secret123")
        waitFor("signed in") { status() == "Signed in as $user" }
        click(R.id.security)
        waitFor("security") { shown()?.listView != null }
        dialog().choose("Two-step sign-in by authenticator app: off")
        // The key text shows up only after the setup dialog has loaded, so the test waits for it
        // before reading.
        waitFor("secret") { dialog().findViewById<View>(android.R.id.content)!!.all<TextView>().any { it.text.contains("Add this key") } }
        // The secret is the last line of that text; the test answers with a code computed from it,
        // as an authenticator app would.
        val secret = dialog().findViewById<View>(android.R.id.content)!!.all<TextView>().first { it.text.contains("Add this key") }
            .text.lines().last()
        dialogText(StubServer.totp(secret))
        dialog().press(BUTTON_POSITIVE)
        // Setup counts as done only once the server has stored this secret for the user.
        waitFor("confirmed") { Stub.server.user(user)!!.totp == secret }

        // Clearing registered and rebuilding the screen makes the next sign-in a new one, which
        // must now ask for the second step.
        prefs().registered = false
        settings()
        signInWithForm(user, "secret123")
        waitFor("second step") { shownMessage() == "Enter the code from your authenticator app" }
        // A wrong code comes first: the error must be reported and the right code must still be
        // accepted afterwards.
        dialogText("000000")
        dialog().press(BUTTON_POSITIVE)
        waitFor("wrong") { shownMessage()?.startsWith("Wrong code") == true }
        dialogText(StubServer.totp(secret))
        dialog().press(BUTTON_POSITIVE)
        waitFor("signed in") { prefs().registered }
    }

    @Test
    fun googleSignInThroughTheStandInAndItsRefusal() {
        settings()
        waitFor("button") { a.findViewById<View>(R.id.googleSignIn).visibility == View.VISIBLE }
        click(R.id.googleSignIn)
        // With GoogleIdStandIn.account null, the sign-in is refused and the status line says so.
        waitFor("refused") { status() == "Google sign-in failed" }
        GoogleIdStandIn.account = "gina@example.com"
        click(R.id.googleSignIn)
        waitFor("signed in") { status() == "Signed in as gina@example.com" }
        assertTrue(prefs().registered)
    }

    @Test
    fun forgotPasswordWithTheMailedCodeThenSignInWithTheNewOne() {
        val user = Stub.unique("uma")
        Stub.server.addUser(user, "secret123", "$user@example.com")
        settings()
        field(R.id.username, user)
        click(R.id.forgot)
        // The reset dialog is filled with the user name already typed into the form.
        assertEquals(user, dialog().findViewById<View>(android.R.id.content)!!.all<EditText>().single().text.toString())
        dialog().press(BUTTON_POSITIVE)
        waitFor("code sent") { lastToast()?.startsWith("If the account has an e-mail") == true }
        val fields = dialog().findViewById<View>(android.R.id.content)!!.all<EditText>()
        // The first field takes the code the stub server recorded as mailed to this address, and
        // the second takes the new password.
        fields[0].setText(Stub.server.lastCode("$user@example.com"))
        fields[1].setText("brand-new-pass")
        dialog().press(BUTTON_POSITIVE)
        waitFor("reset") { lastToast() == "Password changed" }
        // Signing in with the new password shows that the reset reached the server.
        signInWithForm(user, "brand-new-pass")
        waitFor("signed in") { prefs().registered }
    }

    @Test
    fun emailTwoStepTurnedOnInSecurityIsAskedAtTheNextSignIn() {
        val user = Stub.unique("vic")
        Stub.server.addUser(user, "secret123", "$user@example.com")
        settings()
        signInWithForm(user, "secret123")
        waitFor("signed in") { prefs().registered }
        click(R.id.security)
        waitFor("security") { shown()?.listView != null }
        dialog().choose("Two-step sign-in by e-mail: off")
        // Choosing the entry that reads off turns the setting on; the test waits for the server's
        // flag.
        waitFor("on") { Stub.server.user(user)!!.email2fa }

        prefs().registered = false
        settings()
        signInWithForm(user, "secret123")
        waitFor("second step") { shownMessage() == "Enter the code we e-mailed you" }
        // The neutral button asks for another mail; the same code dialog must still be shown, so
        // the code read next is the latest one mailed.
        dialog().press(BUTTON_NEUTRAL)
        waitFor("mailed") { lastToast() == "A code was sent to your e-mail" && shownMessage() == "Enter the code we e-mailed you" }
        dialogText(Stub.server.lastCode("$user@example.com"))
        dialog().press(BUTTON_POSITIVE)
        waitFor("signed in") { prefs().registered }
    }

    @Test
    fun signUpWithAnEmailSignsInAndConfirmsTheAddress() {
        val user = Stub.unique("wes")
        settings()
        field(R.id.username, user); field(R.id.password, "secret123")
        field(R.id.inviteCode, Stub.server.accountInvite()); field(R.id.signupEmail, "$user@example.com")
        click(R.id.signup)
        // Sign-up signs in at once and then asks for the mailed code; both are checked in one
        // wait.
        waitFor("code asked") { prefs().registered && shownMessage() == "A code was sent to $user@example.com" }
        dialogText(Stub.server.lastCode("$user@example.com"))
        dialog().press(BUTTON_POSITIVE)
        waitFor("verified") { lastToast() == "E-mail address confirmed" }
        assertEquals("$user@example.com", Stub.server.user(user)!!.email)
        // Asserts that the account area is visible after sign-up.
        assertFalse(a.findViewById<View>(R.id.accountArea).visibility != View.VISIBLE)
    }
}
