/*
 * Sends three voice clips from another phone on the same account and checks how VoiceService plays
 * them. The listener must report start and end for each clip in order, including the third, whose
 * file cannot be written. Music volume must reach its maximum while the clips play and return to
 * the earlier 3 afterwards.
 */
package nl.lorritec

import android.media.AudioManager
import android.os.Looper
import nl.lorritec.stubs.HostApplication.Companion.runStartedServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceServiceTest {

    @Test
    fun incomingVoiceMessagesPlayOneAfterAnotherAtFullVolumeThenRestore() {
        // Every clip reports a duration of 400 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        val user = signIn()
        prefs().voiceMaxVolume = true
        val audio = app().getSystemService(AudioManager::class.java)
        // Starts at volume 3, so the test can check that the level is restored.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        val other = OtherPhone(user, "secret123", "Tablet")
        // Synchronized because the listener may run on the service's own threads while this loop
        // reads and writes.
        val events = java.util.Collections.synchronizedList(mutableListOf<String>())
        val volumes = java.util.Collections.synchronizedList(mutableListOf<Int>())
        VoiceService.setListener { from, name, playing ->
            events += "$name ${if (playing) "starts" else "ends"} from ${if (from == other.id) "tablet" else from}"
        }
        assertEquals(200, other.call("POST", "/api/me/voice/${prefs().deviceId}", "first clip".toByteArray()).first)
        assertEquals(200, other.call("POST", "/api/me/voice/${prefs().deviceId}", "second clip".toByteArray()).first)
        assertEquals(200, other.call("POST", "/api/me/voice/${prefs().deviceId}", "third clip".toByteArray()).first)
        // The third clip cannot be stored: a folder stands where its file would go.
        deliverPushes().last().let { java.io.File(app().cacheDir, "in-${it["clip"]}.m4a").mkdirs() }
        // Runs the services started by the delivered pushes.
        runStartedServices()
        val end = System.currentTimeMillis() + 15_000
        // Samples the volume on each pass and moves looper time 100 ms ahead. The loop stops at
        // six events or after 15 seconds.
        while (events.size < 6 && System.currentTimeMillis() < end) {
            volumes += audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        VoiceService.setListener(null)
        assertEquals(List(3) { listOf("$user starts from tablet", "$user ends from tablet") }.flatten(), events)
        // The maximum must appear in at least one sample.
        assertTrue(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) in volumes)
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
