package nl.lorritec

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.util.Log

/**
 * Zet tijdelijk het volume op maximaal en/of schakelt Niet storen (DND) uit door het filter op
 * "alles toestaan" te zetten, zodat een alarm hoorbaar is ongeacht de stille modus. Bewaart de
 * oude waarden en herstelt ze met [restore]. Vereist voor DND de notification-policy-toegang;
 * zonder die toegang laten we DND met rust maar passen we het volume alsnog aan.
 */
class SoundOverride(private val ctx: Context, private val stream: Int) {

    /**
     * -1 means no volume is saved, so restore() leaves the volume alone.
     */
    private var savedVolume = -1
    private var savedFilter = NotificationManager.INTERRUPTION_FILTER_UNKNOWN

    fun apply(maxVolume: Boolean, openDnd: Boolean) {
        val nm = ctx.getSystemService(NotificationManager::class.java)

        if (openDnd && nm.isNotificationPolicyAccessGranted) {
            savedFilter = nm.currentInterruptionFilter
            // When the filter is already ALL, nothing is changed, and restore() skips ALL, so it
            // never writes back.
            if (savedFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            }
        }
        if (maxVolume) {
            val am = ctx.getSystemService(AudioManager::class.java)
            try {
                savedVolume = am.getStreamVolume(stream)
                am.setStreamVolume(stream, am.getStreamMaxVolume(stream), 0)
            } catch (e: SecurityException) {
                Log.w("SoundOverride", "volume niet aan te passen", e)
            }
        }
    }

    fun restore() {
        if (savedVolume >= 0) {
            try {
                ctx.getSystemService(AudioManager::class.java).setStreamVolume(stream, savedVolume, 0)
            } catch (_: SecurityException) {
            }
            // Cleared so a second restore() does not reset the volume again.
            savedVolume = -1
        }
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Only a real earlier filter is put back, and only while access is still granted;
        // otherwise the call would throw.
        if (savedFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN &&
            savedFilter != NotificationManager.INTERRUPTION_FILTER_ALL &&
            nm.isNotificationPolicyAccessGranted
        ) {
            nm.setInterruptionFilter(savedFilter)
        }
        // Always cleared, even when nothing was restored, so a repeated restore() does nothing.
        savedFilter = NotificationManager.INTERRUPTION_FILTER_UNKNOWN
    }
}
