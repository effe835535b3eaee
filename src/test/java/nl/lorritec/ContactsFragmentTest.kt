/*
 * Tests the phones tab of MainActivity and the screens it opens: the list of own phones, shared
 * phones and people, invites, accepting codes, actions on a contact's phone, the menu for own
 * phones, per-person sharing, and hold-to-talk. Most tests first link this phone's account with a
 * second account through linked(). Results are checked on the stub server, in the pushes an
 * OtherPhone receives, or in toasts. Setting prefs().serverUrl to an address the calls cannot
 * reach makes the list fall back to its cached copy.
 */
package nl.lorritec

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsFragmentTest {
    private lateinit var me: String
    private lateinit var bob: String
    private lateinit var bobPhone: OtherPhone
    /**
     * Every right is on. Both sides of a link use it unless a test passes narrower rights for the
     * other side.
     */
    private val all = JSONObject().put("alarm", true).put("message", true).put("voice", true).put("location", true)

    /** This phone's account and bob's, linked: each shares one phone with the other. */
    private fun linked(bobAllows: JSONObject = all) {
        me = signIn()
        bob = Stub.unique("bob")
        Stub.server.addUser(bob, "secret123")
        bobPhone = OtherPhone(bob, "secret123", "Bob phone")
        // The other account makes the invite with its allow rights and this phone accepts it
        // through Api with all rights, so each side shares one phone with the other.
        val code = JSONObject(bobPhone.call("POST", "/api/me/invite", JSONObject().put("allow", bobAllows)).second).getString("code")
        var accepted = false
        Api.call(app(), "POST", "/api/me/invite/$code/accept", JSONObject().put("allow", all)) { accepted = it.ok }
        waitFor("linked") { accepted }
    }

    /**
     * When an intent is given, the activity opens as that intent asks; otherwise the phones tab is
     * selected by hand.
     */
    private fun phones(intent: Intent? = null): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        if (intent == null) a.select(R.id.nav_phones)
        idle()
        return a
    }

    private fun list(a: Activity) = a.findViewById<LinearLayout>(R.id.contacts)
    /**
     * Texts of every TextView under the list in layout order, so comparing indexes checks which
     * comes first.
     */
    private fun texts(a: Activity) = list(a).all<TextView>().map { it.text.toString() }
    private fun card(a: Activity, name: String) =
        list(a).all<MaterialCardView>().first { it.findViewById<TextView>(R.id.name).text.toString() == name }
    /** Bob's row in the people block, tapped once the block is there. */
    private fun openBob(a: Activity) {
        waitFor("people") { "People" in texts(a) }
        // Only a view with a click listener is taken, so a plain label showing the same name is
        // skipped.
        list(a).all<View>().first { it.findViewById<TextView>(R.id.title)?.text == bob && it.hasOnClickListeners() }.performClick()
    }

    /** The link to this phone in bob's list. */
    private fun myPhoneAsBobSeesIt() = JSONArray(bobPhone.call("GET", "/api/me/links").second).let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.first { !it.getBoolean("own") }
    }

    /**
     * Taps the action whose content description matches the label on the named card, then runs
     * pending work.
     */
    private fun action(a: Activity, name: String, label: String) =
        card(a, name).findViewById<LinearLayout>(R.id.actions).all<View>().first { it.contentDescription == label }.performClick().also { idle() }

    @Test
    fun listShowsOwnSharedAndPeopleAndOfflineTheCache() {
        linked()
        // A second phone on this account reports its status, so it shows as seen just now.
        OtherPhone(me, "secret123", "Tablet").call("POST", "/api/me/status", JSONObject())
        val a = phones()
        waitFor("people") { "People" in texts(a) }
        assertEquals("Last seen just now", card(a, "Tablet").findViewById<TextView>(R.id.seen).text.toString())
        val t = texts(a)
        // Each section header comes before its phones.
        assertTrue(t.indexOf("My phones") < t.indexOf("Tablet"))
        assertTrue(t.indexOf("Shared by $bob") < t.indexOf("Bob phone"))
        // One phone is shared each way, as set up by linked().
        assertTrue("You share 1, they share 1" in t)

        // With the server out of reach, the list shows the cached phones and the offline notice
        // but no people section.
        prefs().serverUrl = "https://localhost:1"
        a.select(R.id.nav_phones)
        waitFor("offline list") { a.findViewById<TextView>(R.id.status).text == "Offline: only Bluetooth alarms work" }
        assertTrue("Bob phone" in texts(a))
        assertFalse("People" in texts(a))
    }

    @Test
    fun inviteMakesACodeWithQrAndShareText() {
        me = signIn()
        val a = phones()
        a.findViewById<View>(R.id.invite).performClick()
        // Location is unchecked before the invite is made, so the server must offer the invitee no
        // location right.
        dialog().findViewById<View>(android.R.id.content)!!.all<CheckBox>().first { it.text == "See location" }.isChecked = false
        dialog().press(BUTTON_POSITIVE)
        // The code is six capital letters or digits shown with letter spacing, which sets it apart
        // from the other text in the dialog.
        val isCode = { v: TextView -> v.text.matches(Regex("[A-Z0-9]{6}")) && v.letterSpacing > 0 }
        waitFor("code") { dialog().findViewById<View>(android.R.id.content)!!.all<TextView>().any(isCode) }
        val shown = dialog().findViewById<View>(android.R.id.content)!!
        val code = shown.all<TextView>().first(isCode).text.toString()
        // The QR code is shown as a bitmap.
        assertTrue(shown.all<ImageView>().any { (it.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap != null })
        // The neutral button shares the invite. The started activity wraps the share intent, and
        // the text of that intent must hold the code.
        dialog().press(BUTTON_NEUTRAL)
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))

        val other = OtherPhone(Stub.unique("cat").also { Stub.server.addUser(it, "secret123") }, "secret123")
        // A third account looks up the code and sees what the inviter allows it.
        val seen = JSONObject(other.call("GET", "/api/me/invite/$code").second)
        assertFalse(seen.getJSONObject("theyAllowMe").getBoolean("location"))
        assertTrue(seen.getJSONObject("theyAllowMe").getBoolean("alarm"))
    }

    @Test
    fun acceptByTypedCodeScannedQrAndLink() {
        me = signIn()
        val inviter = OtherPhone(Stub.unique("dan").also { Stub.server.addUser(it, "secret123") }, "secret123", "Dan phone")
        // Each call makes a new invite, so each way of accepting gets its own code.
        fun code() = JSONObject(inviter.call("POST", "/api/me/invite", JSONObject().put("allow", all)).second).getString("code")
        fun acceptShown(a: Activity) {
            waitFor("invite dialog") { dialog().isShowing && dialog().getButton(BUTTON_POSITIVE)?.text == "Accept" }
            dialog().press(BUTTON_POSITIVE)
            waitFor("linked") { lastToast()?.startsWith("Linked with Dan phone") == true }
        }
        val a = phones()
        a.findViewById<View>(R.id.enterCode).performClick()
        // Three characters are refused with a toast.
        dialog().findViewById<View>(android.R.id.content)!!.all<EditText>().single().setText("AB1")
        dialog().press(BUTTON_POSITIVE)
        assertEquals("A code has 6 characters", lastToast())

        a.findViewById<View>(R.id.enterCode).performClick()
        // The code is typed in lower case and is still accepted.
        dialog().findViewById<View>(android.R.id.content)!!.all<EditText>().single().setText(code().lowercase())
        dialog().press(BUTTON_POSITIVE)
        acceptShown(a)

        a.findViewById<View>(R.id.scan).performClick()
        // Scanning starts an activity for a result, and the package manager must be able to
        // resolve it; the test answers with the invite URL as SCAN_RESULT.
        val scan = shadowOf(a).nextStartedActivityForResult
        assertNotNull(a.packageManager.resolveActivity(scan.intent, 0))
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "${Stub.server.url}/i/${code()}"))
        acceptShown(a)

        phones(Intent(Intent.ACTION_VIEW, Uri.parse("lorritec://invite/${code()}"))).also { acceptShown(it) }
        val people = JSONArray(inviter.call("GET", "/api/me/people").second)
        // Three accepts from the same inviter still leave one person.
        assertEquals(1, people.length())
        assertTrue(JSONArray(inviter.call("GET", "/api/me/links").second).let { l -> (0 until l.length()).any { l.getJSONObject(it).optBoolean("own").not() } })
    }

    @Test
    fun ringStopMessageAndLocateAContact() {
        linked()
        val a = phones()
        waitFor("card") { "Bob phone" in texts(a) }
        action(a, "Bob phone", "Alarm")
        // The alarm action offers three choices, ringing over the internet and stopping among
        // them.
        assertEquals(3, dialog().listView.adapter.count)
        dialog().choose("Ring over the internet")
        waitFor("ring sent") { lastToast() == "Alarm sent to Bob phone" }
        action(a, "Bob phone", "Alarm")
        dialog().choose("Stop the alarm")
        waitFor("stop sent") { lastToast() == "Stop sent" }
        // Each action is checked by the push the other phone receives.
        assertEquals(listOf("ring", "stop"), bobPhone.pushes().map { it["cmd"] })

        action(a, "Bob phone", "Message")
        val box = dialog().findViewById<View>(android.R.id.content)!!
        box.all<EditText>().single().setText("Dinner is ready")
        box.all<RadioButton>().first { it.text == "Vibrate" }.performClick()
        dialog().press(BUTTON_POSITIVE)
        waitFor("sent") { lastToast() == "Message sent" }
        // The earlier pushes() call already took the ring and stop, so only the message is left
        // here.
        val msg = bobPhone.pushes().single()
        // Choosing Vibrate sends vibrate as "1", and sender and senderId name this account and
        // this phone.
        assertEquals(mapOf("cmd" to "message", "sender" to me, "senderId" to prefs().deviceId, "text" to "Dinner is ready", "vibrate" to "1"), msg)

        action(a, "Bob phone", "Locate")
        // Locate switches to the map tab and sends a locate push.
        waitFor("map") { a.findViewById<BottomNavigationView>(R.id.nav).selectedItemId == R.id.nav_map }
        assertEquals("locate", bobPhone.pushes().single()["cmd"])
    }

    @Test
    fun ownPhoneMenuRenamesMakesMainSignsOutAndRemoves() {
        me = signIn()
        val tablet = OtherPhone(me, "secret123", "Tablet")
        val a = phones()
        waitFor("card") { "Tablet" in texts(a) }
        // Opens the card's more button and picks the item from the list dialog.
        fun menu(name: String, item: String) { card(a, name).findViewById<View>(R.id.more).performClick(); dialog().choose(item) }
        menu("Tablet", "Rename")
        dialog().findViewById<View>(android.R.id.content)!!.all<EditText>().single().setText("Kids tablet")
        dialog().press(BUTTON_POSITIVE)
        waitFor("renamed") { "Kids tablet" in texts(a) }
        // Renaming another phone of this account is pushed to that phone.
        assertEquals(mapOf("cmd" to "rename", "name" to "Kids tablet"), tablet.pushes().single())
        menu("Kids tablet", "Make main phone")
        waitFor("main") { "Main phone" in texts(a) }
        menu("Kids tablet", "Unset main phone")
        waitFor("unset") { "Main phone" !in texts(a) }
        menu("Kids tablet", "Sign out remotely")
        // Signing out remotely clears the device's signed-in flag on the server and pushes
        // loggedout to it.
        waitFor("signed out") { !Stub.server.device(tablet.id)!!.signedIn }
        assertEquals("loggedout", tablet.pushes().single()["cmd"])
        menu("Kids tablet", "Remove")
        // Remove asks first; after the confirmation the device is gone from the server.
        dialog().press(BUTTON_POSITIVE)
        waitFor("removed") { "Kids tablet" !in texts(a) }
        assertEquals(null, Stub.server.device(tablet.id))
    }

    @Test
    fun sharePerPersonChangeStopAndUnlink() {
        linked()
        val a = phones()
        openBob(a)
        // The person dialog lists this account's phones, and picking this one opens what the
        // contact may do with it.
        dialog().choose(prefs().deviceName)
        dialog().findViewById<View>(android.R.id.content)!!.all<CheckBox>().first { it.text == "Ring an alarm" }.isChecked = false
        dialog().press(BUTTON_POSITIVE)
        waitFor("saved") { lastToast() == "Saved" }
        val theyMay = myPhoneAsBobSeesIt()
        assertFalse(theyMay.getJSONObject("theyAllowMe").getBoolean("alarm"))
        // Without the alarm right, the contact gets no bleCode for this phone.
        assertEquals("", theyMay.optString("bleCode"))

        openBob(a)
        dialog().choose(prefs().deviceName)
        // The neutral button stops sharing this phone, so the other account then lists only its
        // own phone.
        dialog().press(BUTTON_NEUTRAL)
        waitFor("stopped") { JSONArray(bobPhone.call("GET", "/api/me/links").second).length() == 1 }

        openBob(a)
        // Neutral, then the confirmation, unlinks the person.
        dialog().press(BUTTON_NEUTRAL)
        dialog().press(BUTTON_POSITIVE)
        waitFor("unlinked") { "Bob phone" !in texts(a) }
        assertEquals(0, JSONArray(bobPhone.call("GET", "/api/me/people").second).length())
    }

    @Test
    fun whatAContactMayDoIsEditedAndTheContactUnlinked() {
        linked()
        phones()
        // Offline the people are not loaded, so "more" opens the phone's own settings.
        val server = prefs().serverUrl
        prefs().serverUrl = "https://localhost:1"
        val a = phones()
        waitFor("cached") { "Bob phone" in texts(a) }
        prefs().serverUrl = server
        card(a, "Bob phone").findViewById<View>(R.id.more).performClick()
        // Only location is turned off, so the alarm right must stay on.
        dialog().findViewById<View>(android.R.id.content)!!.all<CheckBox>().first { it.text == "See location" }.isChecked = false
        dialog().press(BUTTON_POSITIVE)
        waitFor("saved") { lastToast() == "Saved" }
        val mine = myPhoneAsBobSeesIt()
        assertFalse(mine.getJSONObject("theyAllowMe").getBoolean("location"))
        assertTrue(mine.getJSONObject("theyAllowMe").getBoolean("alarm"))

        card(a, "Bob phone").findViewById<View>(R.id.more).performClick()
        // Unlinking from the same dialog: neutral, then confirm.
        dialog().press(BUTTON_NEUTRAL)
        dialog().press(BUTTON_POSITIVE)
        waitFor("unlinked") { lastToast() == "Unlinked" }
        waitFor("gone") { "Bob phone" !in texts(a) }
    }

    @Test
    fun holdToTalkSendsTheRecordingAndIncomingVoicePulsesTheRing() {
        linked()
        shadowOf(app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val talk = Robolectric.buildActivity(TalkActivity::class.java,
            Intent(app(), TalkActivity::class.java).putExtra("id", bobPhone.id).putExtra("name", "Bob phone")).setup().get()
        val hold = talk.findViewById<View>(R.id.hold)
        val status = talk.findViewById<TextView>(R.id.status)
        // No idling while recording: the timer and the pulse keep the main looper busy.
        fun touch(action: Int) { hold.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 1f, 1f, 0)) }
        touch(android.view.MotionEvent.ACTION_DOWN)
        assertEquals("Release to send", talk.findViewById<TextView>(R.id.holdLabel).text.toString())
        // What the microphone records into the file the recorder was given.
        val recording = "AAC audio".toByteArray()
        (TalkActivity::class.java.getDeclaredField("recordFile").apply { isAccessible = true }.get(talk) as java.io.File)
            .writeBytes(recording)
        // The hold lasts 700 ms of real time; the quick press that follows is refused as too
        // short.
        Thread.sleep(700)
        touch(android.view.MotionEvent.ACTION_UP)
        waitFor("sent") { status.text == "Sent to Bob phone" }
        // The push names a clip, and the stored clip holds exactly the bytes written to the
        // recording file.
        val push = bobPhone.pushes().single()
        assertEquals("voice", push["cmd"])
        assertEquals(String(recording), bobPhone.call("GET", "/api/me/voice/clip/${push["clip"]}").second)

        touch(android.view.MotionEvent.ACTION_DOWN)
        touch(android.view.MotionEvent.ACTION_UP)
        idle()
        assertEquals("Too short, hold longer", status.text.toString())

        // The pulse runs until the voice ends, so only the posted update is run here.
        VoiceService.listener!!.invoke(bobPhone.id, bob, true)
        shadowOf(android.os.Looper.getMainLooper()).runOneTask()
        assertEquals("$bob is talking…", status.text.toString())
        // While the other side talks, the ring view is fully opaque.
        assertEquals(1f, talk.findViewById<View>(R.id.ring).alpha)
        // When the voice ends, the status goes back to the hint.
        VoiceService.listener!!.invoke(bobPhone.id, bob, false)
        idle()
        assertEquals("Hold the button to talk", status.text.toString())
    }
}
