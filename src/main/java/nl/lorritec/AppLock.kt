package nl.lorritec

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import kotlin.math.max

/**
 * Beveiligt de hele app met biometrie (vingerafdruk/gezicht) of device-pincode
 * ([AUTHENTICATORS]). Bij het starten van een activity wordt de inhoud verborgen
 * tot er ontgrendeld is. Een korte genade-periode voorkomt dat er bij terugkeer
 * binnen dat venster opnieuw gevraagd wordt.
 */
object AppLock {
    private var visible = 0          // aantal zichtbare activities
    private var leftAt = 0L          // moment waarop de app weg ging
    private var unlocked = false     // nu ontgrendeld in deze sessie
    internal var prompting = false   // er loopt al een prompt (o.a. bij toggle)

    private const val AUTHENTICATORS =
        BIOMETRIC_STRONG or BIOMETRIC_WEAK or DEVICE_CREDENTIAL
    private const val GRACE_MS = 30_000L   // terughoppen binnen dit venster = geen vraag

    fun available(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(AUTHENTICATORS) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** Roep in onStart aan van elke beveiligde activity. */
    fun onStart(activity: AppCompatActivity) {
        visible++
        val prefs = Prefs(activity)
        // Android 13+: geen schermafdruk in recents zolang de vergrendeling aan staat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.setRecentsScreenshotEnabled(!prefs.appLock)
        }

        // Another activity still visible means the app was never left: no new prompt.
        if (!prefs.appLock || (unlocked && (visible > 1 || System.currentTimeMillis() - leftAt < GRACE_MS)) ||
            !available(activity)
        ) return

        unlocked = false
        val content = activity.findViewById<View>(android.R.id.content)
        content.visibility = View.INVISIBLE
        authenticate(activity, activity.getString(R.string.lock_title)) { ok ->
            if (ok) { unlocked = true; content.visibility = View.VISIBLE }
            else activity.finishAffinity()   // afgebroken/onmogelijk → app sluiten
        }
    }

    /** Roep in onStop aan van elke beveiligde activity. */
    fun onStop() {
        visible = max(visible - 1, 0)
        if (visible == 0) leftAt = System.currentTimeMillis()
    }

    fun authenticate(activity: AppCompatActivity, title: String, done: (Boolean) -> Unit) {
        if (prompting) return
        prompting = true
        val prompt = BiometricPrompt(
            activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult,
                ) { prompting = false; done(true) }

                override fun onAuthenticationError(code: Int, message: CharSequence) {
                    prompting = false; done(false)
                }
            },
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(activity.getString(R.string.lock_subtitle))
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build()
        )
    }

    /** Zet de beveiliging aan/uit, maar vraagt eerst zélf om je identiteit te bevestigen. */
    fun toggle(activity: AppCompatActivity, on: Boolean, done: (Boolean) -> Unit) {
        if (on && !available(activity)) {
            Toast.makeText(activity, R.string.lock_unavailable, Toast.LENGTH_LONG).show()
            done(false); return
        }
        authenticate(activity, activity.getString(if (on) R.string.lock_turn_on else R.string.lock_turn_off)) { ok ->
            if (ok) {
                Prefs(activity).appLock = on
                unlocked = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.setRecentsScreenshotEnabled(!on)
            }
            done(ok)
        }
    }
}
