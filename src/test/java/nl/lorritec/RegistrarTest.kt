/*
 * Tests Registrar's signup and register calls against the stub server, awaiting each through its
 * callback. The cases are a single-use account invite, sign-in with a trailing slash on the server
 * URL, a wrong password, a server-side sign-out that makes re-registration fail, and the server
 * renaming a device whose name the account already uses.
 */
package nl.lorritec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistrarTest {

    /**
     * Turns a callback call into a returned value: call is given a setter, and waitFor polls until
     * the setter has run. A null result would not count as an answer.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var out: T? = null
        call { out = it }
        waitFor("answer") { out != null }
        return out!!
    }

    @Test
    fun signsUpWithAnInviteThenSignsInRegisteringTheStandInToken() {
        val user = Stub.unique("sam")
        prefs().serverUrl = Stub.server.url
        val invite = Stub.server.accountInvite()
        val up = await<Pair<Boolean, String>> { done -> Registrar.signup(app(), user, "secret123", invite) { ok, m -> done(ok to m) } }
        assertEquals(true to "Account created", up)
        // Reusing the same invite for another user must fail.
        val again = await<Pair<Boolean, String>> { done -> Registrar.signup(app(), Stub.unique("x"), "secret123", invite) { ok, m -> done(ok to m) } }
        assertFalse("an invite code works once", again.first)
        // A trailing slash on the server URL must still let register reach the server.
        prefs().serverUrl = Stub.server.url + "/"

        val inn = await<Pair<Boolean, String>> { done ->
            Registrar.register(app(), username = user, password = "secret123") { ok, m -> done(ok to m) }
        }
        assertEquals(true to "Signed in as $user", inn)
        assertTrue(prefs().registered)
        val device = Stub.server.device(prefs().deviceId)!!
        // The server's device record carries the token that ShadowFirebaseMessaging reports for
        // this app.
        assertEquals(nl.lorritec.stubs.ShadowFirebaseMessaging.installToken(app()), device.token)
    }

    @Test
    fun wrongPasswordFailsAndRemoteSignOutEndsTheRegistration() {
        val user = Stub.unique("kim")
        Stub.server.addUser(user, "secret123")
        prefs().serverUrl = Stub.server.url
        val bad = await<Pair<Boolean, String>> { done -> Registrar.register(app(), username = user, password = "nope1234") { ok, m -> done(ok to m) } }
        assertEquals(false to "wrong username or password", bad)
        assertFalse(prefs().registered)

        signIn(user)
        // Marking the device signed out on the server makes a bare register() fail and clears
        // registered.
        Stub.server.device(prefs().deviceId)!!.signedIn = false
        val renew = await<Pair<Boolean, String>> { done -> Registrar.register(app()) { ok, m -> done(ok to m) } }
        assertFalse(renew.first)
        assertFalse(prefs().registered)
    }

    @Test
    fun serverRenamesAPhoneWhoseNameTheAccountAlreadyUses() {
        val user = Stub.unique("lee")
        Stub.server.addUser(user, "secret123")
        // Another phone on the account is already named Pixel, so this phone's Pixel comes back as
        // Pixel 2, both locally and on the server.
        OtherPhone(user, "secret123", name = "Pixel")
        prefs().deviceName = "Pixel"
        signIn(user)
        waitFor("rename") { prefs().deviceName == "Pixel 2" }
        assertEquals("Pixel 2", Stub.server.device(prefs().deviceId)!!.name)
    }
}
