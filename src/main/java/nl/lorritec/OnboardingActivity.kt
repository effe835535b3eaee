/*
 * Walks a first-time user through six pages, inflated one at a time into the step frame, with back
 * and next buttons moving the index. show clamps the index, saves it and wires the page's own
 * controls. Every page change goes through show, and the permissions and account pages call it
 * again to redraw themselves. The account page signs in or signs up through AccountAuth and
 * Registrar, and the last page's start button marks onboarding as finished.
 */
package nl.lorritec

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText

/**
 * De uitleg bij de eerste start: welkom, taal, functies, rechten, account, klaar. De bereikte
 * pagina staat in [Prefs.onboardingStep], zodat een taalkeuze (die de activity herstart) of een
 * herstart daar terugkomt. Vanuit Instellingen geopend ("guide") sluit hij pas aan het eind.
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * The order here is the order shown; show picks each page's wiring by layout, not by index.
     */
    private val pages = listOf(
        R.layout.onb_welcome, R.layout.onb_language, R.layout.onb_feature,
        R.layout.onb_permissions, R.layout.onb_account, R.layout.onb_done,
    )
    private lateinit var prefs: Prefs
    private lateinit var step: FrameLayout
    private var page = 0

    // Na het antwoord op een rechtenvraag de lijst opnieuw tonen.
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { show(page) }

    /**
     * True when the activity is opened from Instellingen as a guide.
     */
    private val guide get() = intent.getBooleanExtra("guide", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        prefs = Prefs(this)
        step = findViewById(R.id.step)
        findViewById<View>(R.id.back).setOnClickListener { show(page - 1) }
        findViewById<View>(R.id.next).setOnClickListener { show(page + 1) }
        // De uitleg uit Instellingen begint vooraan; een herstart komt terug op de bereikte pagina.
        show(if (guide && savedInstanceState == null) 0 else prefs.onboardingStep)
    }

    override fun onStart() { super.onStart(); AppLock.onStart(this) }

    override fun onStop() { AppLock.onStop(); super.onStop() }

    private fun show(index: Int) {
        // Clamping makes back on the first page and next on the last harmless (show(-1) shows page
        // 0) and keeps the saved step a valid index.
        page = index.coerceIn(0, pages.size - 1)
        prefs.onboardingStep = page
        findViewById<TextView>(R.id.stepText).text = getString(R.string.ob_step, page + 1, pages.size)
        findViewById<View>(R.id.back).isEnabled = page > 0
        // Reset on every page, because the account page may have changed the label to skip.
        findViewById<Button>(R.id.next).setText(R.string.next)
        // The last page hides the navigation, so only its start button leaves.
        findViewById<View>(R.id.bottom).visibility = if (page == pages.size - 1) View.GONE else View.VISIBLE
        step.removeAllViews()
        // With attachToRoot true, the step frame is returned as v, and its findViewById still
        // reaches the page's views.
        val v = LayoutInflater.from(this).inflate(pages[page], step, true)
        when (pages[page]) {
            R.layout.onb_language -> languages(v)
            R.layout.onb_feature -> features(v)
            R.layout.onb_permissions -> permissions(v)
            R.layout.onb_account -> account(v)
            R.layout.onb_done -> v.findViewById<View>(R.id.start).setOnClickListener { done() }
        }
    }

    private fun languages(v: View) {
        val group = v.findViewById<RadioGroup>(R.id.langs)
        val current = Lang.current(this)
        for ((tag, name) in Lang.SUPPORTED) {
            group.addView(RadioButton(this).apply {
                text = name
                // Generated ids let the RadioGroup keep only one button checked.
                id = View.generateViewId()
                isChecked = tag == current
                // Lang.set herstart de activity; onboardingStep brengt ons hier terug.
                setOnClickListener { if (tag != Lang.current(this@OnboardingActivity)) Lang.set(tag) }
            })
        }
    }

    private fun features(v: View) {
        listOf(
            Triple(R.id.f1, R.drawable.ic_bell, R.string.ob_f1_t to R.string.ob_f1_d),
            Triple(R.id.f2, R.drawable.ic_chat, R.string.ob_f2_t to R.string.ob_f2_d),
            Triple(R.id.f3, R.drawable.ic_bluetooth, R.string.ob_f3_t to R.string.ob_f3_d),
        ).forEach { (id, icon, texts) ->
            val row = v.findViewById<View>(id)
            row.findViewById<ImageView>(R.id.icon).setImageResource(icon)
            row.findViewById<TextView>(R.id.title).setText(texts.first)
            row.findViewById<TextView>(R.id.subtitle).setText(texts.second)
        }
    }

    /** De lijst van [Checks.all] met herstelknoppen, zoals Instellingen die toont. */
    private fun permissions(v: View) {
        val list = v.findViewById<LinearLayout>(R.id.perms)
        // The checks are read fresh on every show, so after a permission answer the rows show the
        // new state.
        for (check in Checks.all(this)) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_check, list, false)
            row.findViewById<ImageView>(R.id.icon).apply {
                setImageResource(if (check.ok) R.drawable.ic_check_circle else R.drawable.ic_warning)
                setColorFilter(ContextCompat.getColor(context, if (check.ok) R.color.ok_green else R.color.warn_amber))
            }
            row.findViewById<TextView>(R.id.label).text = check.label
            row.findViewById<TextView>(R.id.why).text = check.why
            row.findViewById<View>(R.id.fix).apply {
                visibility = if (check.ok) View.GONE else View.VISIBLE
                setOnClickListener {
                    when (val fix = check.fix) {
                        is Checks.Fix.Request -> permissionLauncher.launch(fix.permissions)
                        is Checks.Fix.Open -> try {
                            startActivity(fix.intent)
                        } catch (_: Exception) {
                            // If the check's own settings screen cannot be opened, the app's
                            // details page in system settings opens instead.
                            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                        }
                    }
                }
            }
            list.addView(row)
        }
    }

    private fun account(v: View) {
        val hint = v.findViewById<TextView>(R.id.hint)
        // Already signed in: the form is hidden, the name is shown and next keeps its normal text.
        if (prefs.registered) {
            v.findViewById<View>(R.id.form).visibility = View.GONE
            hint.text = getString(R.string.ob_signed_in, prefs.username)
            return
        }
        // Zonder account mag deze stap overgeslagen worden.
        findViewById<Button>(R.id.next).setText(R.string.ob_skip)
        val server = v.findViewById<TextInputEditText>(R.id.server)
        val user = v.findViewById<TextInputEditText>(R.id.username)
        val pass = v.findViewById<TextInputEditText>(R.id.password)
        val invite = v.findViewById<TextInputEditText>(R.id.inviteCode)
        server.setText(prefs.serverUrl.ifEmpty { Prefs.DEFAULT_SERVER })
        user.setText(prefs.username)
        // On success the account page is redrawn and now takes the signed-in branch; on failure
        // the message stays in the hint.
        val after = { ok: Boolean, msg: String ->
            if (ok) show(page) else hint.text = msg
        }
        // Zelfde regels als in Instellingen: een https-adres, en de velden die nodig zijn.
        fun serverOk(): Boolean {
            val url = server.text.toString().trim().trimEnd('/')
            if (!url.startsWith("https://") || url.length < 12) {
                Toast.makeText(this, R.string.enter_https, Toast.LENGTH_LONG).show(); return false
            }
            prefs.serverUrl = url
            return true
        }
        v.findViewById<View>(R.id.signIn).setOnClickListener {
            if (!serverOk()) return@setOnClickListener
            // The username needs non-blank text, while the password only needs to be non-empty.
            if (user.text.isNullOrBlank() || pass.text.isNullOrEmpty()) { hint.setText(R.string.fill_user_pw); return@setOnClickListener }
            hint.setText(R.string.signing_in)
            AccountAuth.signIn(this, user.text.toString().trim(), pass.text.toString(), {}, after)
        }
        v.findViewById<View>(R.id.signUp).setOnClickListener {
            if (!serverOk()) return@setOnClickListener
            val name = user.text.toString().trim()
            val pw = pass.text.toString()
            val code = invite.text.toString().trim()
            // Signup needs a name, a password of at least 8 characters and an invite code.
            if (name.isEmpty() || pw.length < 8 || code.isEmpty()) { hint.setText(R.string.fill_signup); return@setOnClickListener }
            hint.setText(R.string.creating_account)
            // After a successful signup the same name and password sign in right away, so the page
            // ends signed in.
            Registrar.signup(this, name, pw, code) { ok, msg ->
                if (!ok) hint.text = msg
                else AccountAuth.signIn(this, name, pw, {}, after)
            }
        }
    }

    private fun done() {
        prefs.onboarded = true
        // Resetting the step makes the next guide or first start begin at the welcome page.
        prefs.onboardingStep = 0
        // From the guide the activity only closes and returns to whatever opened it; otherwise the
        // main screen is started first.
        if (!guide) startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
