/*
 * Checks the alarm from start to stop under Robolectric: how it is started from the home screen's
 * test button, what it changes on the device, and how stopping it puts everything back. devices()
 * sets up a phone with a flash, a notification filter that blocks everything and an alarm volume
 * of 2. Each change the alarm makes can be seen against these values, and each restore can be
 * checked against them. quiet() stops any alarm after every test, so Alarm's state does not carry
 * into the next test.
 */
package nl.lorritec

import android.app.NotificationManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.TextView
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
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import nl.lorritec.stubs.HostApplication.Companion.runStartedServices
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val audio get() = app().getSystemService(AudioManager::class.java)
    private val nm get() = app().getSystemService(NotificationManager::class.java)
    private val cameras get() = app().getSystemService(CameraManager::class.java)

    @Before
    fun devices() {
        // Every sound plays for a minute; the back camera has a flash.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Camera "0" is the only camera added, and the torch is read from it.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", chars)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        // Do-not-disturb set to block all interruptions, and alarm volume 2, are the values the
        // stop path must bring back.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
    }

    @After
    fun quiet() = Alarm.stop(app())

    @Test
    fun testAlarmFromHomeRingsFlashesAndStopRestoresAll() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.test).performClick()
        idle()
        assertTrue(Alarm.isRunning)
        // Ringing raises the alarm stream to its maximum and lets all interruptions through.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        assertTrue(shadowOf(app().getSystemService(Vibrator::class.java)).isVibrating)
        // Four samples are taken 120 ms apart. The torch may start in either phase, so the
        // expected list is flipped when the first sample is off: false, true, false, true.
        val torch = (1..4).map { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120)); shadowOf(cameras).getTorchMode("0") }
        // The torch strobes: on and off in turn.
        assertEquals(listOf(true, false, true, false).let { if (torch[0]) it else it.map { b -> !b } }, torch)

        // The foreground service shows the alarm notification and opens the flashing screen.
        assertTrue(runStartedServices().single() is AlarmService)
        // Notification 1 carries a full-screen intent that opens AlarmActivity.
        val n = shadowOf(nm).getNotification(1)
        assertEquals(AlarmActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component?.className)
        // The intent that started AlarmActivity is used to build the screen, so the screen opens
        // as the alarm opened it.
        val screen = shadowOf(app()).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, screen.component?.className)
        val alarm = Robolectric.buildActivity(AlarmActivity::class.java, screen).setup().get()

        alarm.findViewById<View>(R.id.stop).performClick()
        idle()
        assertFalse(Alarm.isRunning)
        assertTrue(alarm.isFinishing)
        // Stopping brings the volume back to 2, restores the filter, removes notification 1, and
        // turns off vibration and the torch.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)
        assertNull(shadowOf(nm).getNotification(1))
        assertFalse(shadowOf(app().getSystemService(Vibrator::class.java)).isVibrating)
        assertFalse(shadowOf(cameras).getTorchMode("0"))
    }

    @Test
    fun alarmScreenShowsTheSenderAndTheAlarmStopsByItselfAfterThreeMinutes() {
        // Sender and text are set before the start, and the title shows them as sender, colon,
        // line break, text.
        AlarmService.ring(app(), "anna" to "wants to find this phone")
        Alarm.start(app())
        val screen = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        assertEquals("anna:\nwants to find this phone", screen.findViewById<TextView>(R.id.title).text.toString())
        // After 179 s the alarm is still ringing. Two more seconds make 181 s, past three minutes,
        // and by then it has stopped, closed its screen and cleared its message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179))
        assertTrue(Alarm.isRunning)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(Alarm.isRunning)
        assertTrue(screen.isFinishing)
        assertNull(Alarm.message)
    }
}
