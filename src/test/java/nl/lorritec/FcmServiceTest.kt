/*
 * Drives FcmService through push commands that a second phone of the same account sends through
 * the stub server. Each call is followed by deliverPushes() before anything is checked. Every test
 * starts signed in, with a second phone named Tablet on the same account. The shared Alarm is
 * stopped after each test so a ringing alarm does not leak into the next one. The checks cover
 * what each command leaves behind: alarm state and message, posted notifications, stored
 * preferences, the device record on the server, scheduled work and stopped services.
 */
package nl.lorritec

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.os.VibratorManager
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import nl.lorritec.stubs.FcmStandIn
import nl.lorritec.stubs.HostApplication.Companion.runStartedServices

@RunWith(RobolectricTestRunner::class)
class FcmServiceTest {
    private lateinit var user: String
    private lateinit var other: OtherPhone
    private val me get() = prefs().deviceId
    private val nm get() = app().getSystemService(NotificationManager::class.java)

    @Before
    fun twoPhonesOfOneAccount() {
        // Every MediaPlayer data source is reported as 500 ms long with no preparation delay, so
        // the shadow player can prepare and play whatever sound the alarm loads.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        user = signIn()
        other = OtherPhone(user, "secret123", "Tablet")
    }

    /**
     * Alarm keeps its running state and message across tests unless stopped here.
     */
    @After
    fun quiet() = Alarm.stop(app())

    /**
     * Grants fine location and hands the shadow LocationManager a GPS fix stamped with the current
     * wall-clock and elapsed-realtime times, so the fix is new by either clock.
     */
    private fun feedLocation(lat: Double, lon: Double) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app().getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test
    fun pushedRingRingsWithTheSenderAndReportsTheLocation() {
        feedLocation(52.37, 4.89)
        assertEquals(200, other.call("POST", "/api/me/ring/$me").first)
        deliverPushes()
        assertEquals(user to "wants to find this phone", Alarm.message)
        // single() fails if no service or more than one service was started, so ringing must start
        // exactly one AlarmService.
        assertTrue(runStartedServices().single() is AlarmService)
        assertTrue(Alarm.isRunning)
        // The ring push also makes this phone upload its position, so the server's record holds
        // the latitude fed above.
        val loc = Stub.server.device(me)!!.location!!
        assertEquals(52.37, loc.getDouble("lat"), 1e-6)

        other.call("POST", "/api/me/stop/$me")
        deliverPushes()
        assertFalse(Alarm.isRunning)
    }

    @Test
    fun messagesInEachModeLandInTheInboxAndOnlyAnAlarmSkipsTheNotification() {
        Inbox.clear()
        // A null mode sends text only; otherwise the mode becomes a boolean flag, e.g.
        // {"text":"buzz","vibrate":true}.
        fun send(text: String, mode: String?) {
            val body = JSONObject().put("text", text)
            if (mode != null) body.put(mode, true)
            assertEquals(200, other.call("POST", "/api/me/message/$me", body).first)
            deliverPushes()
        }
        val vibrator = shadowOf(app().getSystemService(VibratorManager::class.java).defaultVibrator)
        send("quiet one", null)
        // A message without a mode must not vibrate at all.
        assertNull(vibrator.pattern)
        send("buzz", "vibrate")
        assertEquals(12, vibrator.pattern.size)
        send("ding", "sound")
        // Sound mode posts notification id 2, titled with the sender's username and carrying the
        // message text.
        val shown = shadowOf(nm).getNotification(2)
        assertEquals(user, shown.extras.getString("android.title"))
        assertEquals("ding", shown.extras.getCharSequence("android.text").toString())
        // With all notifications cleared first, an empty id 2 below can only mean the alarm
        // message posted none.
        nm.cancelAll()
        send("come home", "alarm")
        // The alarm message starts a service, which must run before Alarm.isRunning is read.
        runStartedServices()
        assertTrue(Alarm.isRunning)
        assertEquals(user to "come home", Alarm.message)
        assertNull(shadowOf(nm).getNotification(2))
        // All four messages, the alarm one included, are stored in the inbox in send order.
        assertEquals(listOf("quiet one", "buzz", "ding", "come home"), Inbox.all().map { it.text })
    }

    @Test
    fun renameLocateUpdateInfoAndLoggedOut() {
        other.call("PUT", "/api/me/devices/$me/name", JSONObject().put("name", "Hall phone"))
        deliverPushes()
        assertEquals("Hall phone", prefs().deviceName)
        // Re-registering with the new name is asynchronous, so the server record is polled rather
        // than read once.
        waitFor("re-registered") { Stub.server.device(me)!!.name == "Hall phone" }

        feedLocation(51.44, 5.47)
        other.call("POST", "/api/me/locate/$me")
        deliverPushes()
        assertEquals(5.47, Stub.server.device(me)!!.location!!.getDouble("lon"), 1e-6)

        // The server's own commands, as its admin sends them.
        FcmStandIn.hand(mapOf("cmd" to "update"))
        // The update command enqueues exactly one unique work named app-update.
        assertEquals(1, WorkManager.getInstance(app()).getWorkInfosForUniqueWork("app-update").get().size)
        FcmStandIn.hand(mapOf("cmd" to "info", "text" to "Server maintenance tonight"))
        // The info command shows its text in notification id 6.
        assertEquals("Server maintenance tonight", shadowOf(nm).getNotification(6).extras.getCharSequence("android.text").toString())

        other.call("POST", "/api/me/logout-device/$me")
        deliverPushes()
        assertFalse(prefs().registered)
        // Remote sign-out reuses id 6 and replaces the info text with one naming the phone that
        // signed this one out.
        assertEquals("Signed out by Tablet", shadowOf(nm).getNotification(6).extras.getCharSequence("android.text").toString())
        // The first two services stopped, in this order, are the beacon service and the listen
        // service.
        val stopped = (1..2).map { shadowOf(app()).nextStoppedService.component?.className }
        assertEquals(listOf(BleBeaconService::class.java.name, ListenService::class.java.name), stopped)
    }

    @Test
    fun nothingIsDoneForAPhoneThatIsNotRegisteredAndANewTokenReRegisters() {
        // The service is built directly so its callbacks can be invoked without a push.
        val service = Robolectric.buildService(FcmService::class.java).create().get()
        service.onNewToken("fcm-new-token")
        waitFor("token sent") { Stub.server.device(me)!!.token == "fcm-new-token" }

        // Once unregistered, a ring does nothing and a later token is not sent, so the server
        // keeps fcm-new-token.
        prefs().registered = false
        service.onMessageReceived(com.google.firebase.messaging.RemoteMessage(android.os.Bundle().apply {
            putString("cmd", "ring"); putString("sender", "x")
        }))
        idle()
        assertFalse(Alarm.isRunning)
        service.onNewToken("fcm-ignored")
        idle()
        assertEquals("fcm-new-token", Stub.server.device(me)!!.token)
    }
}
