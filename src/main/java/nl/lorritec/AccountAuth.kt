/*
 * Drives every account dialog against the server through Api.call and Registrar: sign-in with
 * username and password, Google sign-in, the second login step, password reset, and the security
 * menu for email, two-factor and password changes. Sign-in runs through register, which calls
 * itself again with the entered code whenever Registrar calls on2fa, so the chain ends either in
 * the caller's done callback or in another dialog. The other flows are a server call followed by a
 * dialog whose button makes the next call. Each flow ends in a toast with a fixed success text or
 * the server's message, and every dialog is built from the input and column helpers at the bottom.
 */
package nl.lorritec

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inloggen met een tweede stap (app-code of e-mailcode), inloggen met Google, wachtwoord
 * vergeten, accountbeveiliging en het e-mailadres bevestigen. Bouwt op [Registrar] en [Api].
 */
object AccountAuth {

    /** Inloggen met gebruikersnaam en wachtwoord; vraagt de server een code, dan volgt een dialoog. */
    fun signIn(
        activity: Activity, username: String, password: String,
        onOthers: (JSONArray) -> Unit, done: (Boolean, String) -> Unit,
    ) = register(activity, username, password, null, onOthers, done)

    /** De Google client-id die de server noemt; "" als er geen is of de server niet bereikbaar is. */
    fun googleClientId(ctx: Context, done: (String) -> Unit) {
        // A failed call and a reply without clientId both give "", which signInWithGoogle treats
        // as Google not being set up on the server.
        Api.call(ctx, "GET", "/api/auth/google") { r -> done(if (r.ok) r.json.optString("clientId") else "") }
    }

    /** Vraagt Google om een ID-token voor de client-id van de server en registreert daarmee. */
    fun signInWithGoogle(activity: Activity, onOthers: (JSONArray) -> Unit, done: (Boolean, String) -> Unit) {
        googleClientId(activity) { clientId ->
            if (clientId.isEmpty()) return@googleClientId done(false, activity.getString(R.string.google_not_set_up))
            // With the authorized-accounts filter off, the user can pick any Google account on the
            // device, not only one that signed in to this app before.
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(GetGoogleIdOption.Builder()
                    .setServerClientId(clientId)
                    .setFilterByAuthorizedAccounts(false)
                    .build())
                .build()
            // Callbacks run on the main executor, so done and the follow-up register start on the
            // UI thread.
            CredentialManager.create(activity).getCredentialAsync(activity, request, null,
                ContextCompat.getMainExecutor(activity),
                object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(result: GetCredentialResponse) {
                        val c = result.credential
                        // Only a custom credential of the Google ID token type yields a token; any
                        // other credential leaves it empty and ends in google_failed.
                        val token = if (c is CustomCredential &&
                            c.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                        ) GoogleIdTokenCredential.createFrom(c.data).idToken else ""
                        if (token.isEmpty()) done(false, activity.getString(R.string.google_failed))
                        else register(activity, null, null, token, onOthers, done)
                    }

                    // Every error, including the user closing the account picker, is reported with
                    // the same google_failed text.
                    override fun onError(e: GetCredentialException) =
                        done(false, activity.getString(R.string.google_failed))
                })
        }
    }

    /** Registreert met de gegevens; vraagt de server een tweede stap, dan opnieuw met de code. */
    private fun register(
        activity: Activity, username: String?, password: String?, google: String?,
        onOthers: (JSONArray) -> Unit, done: (Boolean, String) -> Unit, otp: String? = null,
    ) {
        // When Registrar calls on2fa, the code dialog is shown. Its confirm button starts
        // registration again with the same username, password and Google token, now with the typed
        // code as otp. The wrong flag decides whether secondStep shows its warning first.
        Registrar.register(activity, username = username, password = password, otp = otp, google = google,
            onOthers = onOthers, done = done, on2fa = { methods, wrong ->
                secondStep(activity, methods, wrong) { code -> register(activity, username, password, google, onOthers, done, code) }
                    .setNegativeButton(R.string.cancel) { _, _ -> done(false, activity.getString(R.string.twofa_cancelled)) }
                    .apply {
                        // The email button appears only when the server lists "email" among the
                        // methods. It asks the server to mail a code for whichever identity is set
                        // and sends the other one as an empty string.
                        if ("email" in methods) setNeutralButton(R.string.twofa_email_me) { _, _ ->
                            val who = JSONObject().put("username", username.orEmpty()).put("google", google.orEmpty())
                            // Whether or not the mail request succeeds, registration restarts with
                            // an empty code, so the code dialog can come back through on2fa for
                            // the mailed code.
                            Api.call(activity, "POST", "/api/auth/email-code", who) { r ->
                                toast(activity, if (r.ok) activity.getString(R.string.twofa_email_sent) else r.message)
                                // Opnieuw vragen, nu met de gemailde code.
                                register(activity, username, password, google, onOthers, done, "")
                            }
                        }
                    }
                    .show()
            })
    }

    /** De vraag om de code: de uitleg hangt af van de methode, na een geweigerde code eerst twofa_wrong. */
    private fun secondStep(activity: Activity, methods: List<String>, wrong: Boolean, send: (String) -> Unit): MaterialAlertDialogBuilder {
        val text = buildString {
            // After a refused code the warning comes first, separated from the explanation by a
            // blank line.
            if (wrong) append(activity.getString(R.string.twofa_wrong)).append("\n\n")
            // When both methods are offered, the authenticator-app explanation is shown rather
            // than the email one.
            append(activity.getString(if ("totp" in methods) R.string.twofa_intro_totp else R.string.twofa_intro_email))
        }
        val code = input(activity, R.string.twofa_code_hint, InputType.TYPE_CLASS_NUMBER)
        // Returns the builder instead of showing it, so register can add the cancel and email
        // buttons first. Because the dialog is not cancellable, one of its buttons always decides
        // how sign-in continues.
        return MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.twofa_title)
            .setMessage(text)
            .setView(column(activity, code))
            .setCancelable(false)
            .setPositiveButton(R.string.confirm) { _, _ -> send(code.text.toString().trim()) }
    }

    /** Wachtwoord vergeten: code per e-mail, dan de code en een nieuw wachtwoord. */
    fun forgot(activity: Activity, username: String) {
        // Prefilled with the name from the sign-in form, so the user only types when it is empty
        // or different.
        val user = input(activity, R.string.username_or_email, InputType.TYPE_CLASS_TEXT).apply { setText(username) }
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.forgot_title)
            .setMessage(R.string.forgot_intro)
            .setView(column(activity, user))
            .setPositiveButton(R.string.send_code) { _, _ ->
                val who = user.text.toString().trim()
                // The trimmed name or address is kept in who and sent again with the reset, so
                // both requests name the same account.
                Api.call(activity, "POST", "/api/auth/forgot", JSONObject().put("user", who)) { r ->
                    if (!r.ok) return@call toast(activity, r.message)
                    toast(activity, activity.getString(R.string.forgot_sent))
                    // The second dialog only opens after the server accepts the request; otherwise
                    // its message is toasted and the flow stops.
                    val code = input(activity, R.string.email_code_hint, InputType.TYPE_CLASS_NUMBER)
                    val pass = input(activity, R.string.new_password, PASSWORD)
                    MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.forgot_title)
                        .setView(column(activity, code, pass))
                        .setPositiveButton(R.string.save) { _, _ ->
                            val body = JSONObject().put("user", who).put("code", code.text.toString().trim())
                                .put("password", pass.text.toString())
                            // The code is trimmed, but the new password is sent exactly as typed.
                            Api.call(activity, "POST", "/api/auth/reset", body) {
                                toast(activity, if (it.ok) activity.getString(R.string.password_reset_done) else it.message)
                            }
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Accountbeveiliging: e-mailadres, tweede stap per e-mail of app, wachtwoord wijzigen. */
    fun security(activity: Activity) {
        // Without an account there is nothing to ask the server, so only a toast is shown.
        if (!Prefs(activity).registered) return toast(activity, activity.getString(R.string.register_first))
        Api.call(activity, "GET", "/api/me/security") { r ->
            if (!r.ok) return@call toast(activity, r.message)
            // optString and optBoolean give "" and false for missing fields, so an incomplete
            // reply shows the email as unset and both second steps as off.
            val s = r.json
            val email = s.optString("email")
            val email2fa = s.optBoolean("email2fa")
            val totp = s.optBoolean("totp")
            val state = { on: Boolean -> activity.getString(if (on) R.string.on else R.string.off) }
            // Each row pairs its label with its action, and the click index picks the action from
            // the same list, so labels and actions stay matched. The values are read once, so the
            // menu must be reopened to show a change.
            val items = listOf<Pair<String, () -> Unit>>(
                "${activity.getString(R.string.sec_email_row)}: ${email.ifEmpty { activity.getString(R.string.not_set) }}"
                    to { askEmail(activity, email) },
                "${activity.getString(R.string.sec_email2fa_row)}: ${state(email2fa)}" to {
                    // Sends the opposite of the current state, so the row turns email codes on
                    // when they are off and off when they are on.
                    Api.call(activity, "PUT", "/api/me/2fa/email", JSONObject().put("on", !email2fa)) {
                        toast(activity, if (it.ok) activity.getString(R.string.saved) else it.message)
                    }
                },
                if (totp) activity.getString(R.string.sec_totp_off) to {
                    // When the app code is on, the row only offers to turn it off; otherwise it
                    // shows the off state and starts setup.
                    Api.call(activity, "DELETE", "/api/me/2fa/totp") {
                        toast(activity, if (it.ok) activity.getString(R.string.saved) else it.message)
                    }
                } else "${activity.getString(R.string.sec_totp_row)}: ${state(false)}" to { setupTotp(activity) },
                activity.getString(R.string.change_password) to { changePassword(activity) },
            )
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.security)
                .setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }
                .setNegativeButton(R.string.close, null)
                .show()
        }
    }

    private fun askEmail(activity: Activity, current: String) {
        // Email input type, prefilled with the current address so it can be corrected.
        val email = input(activity, R.string.sec_email_title, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            .apply { setText(current) }
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.sec_email_title)
            .setMessage(R.string.sec_email_intro)
            .setView(column(activity, email))
            .setPositiveButton(R.string.send_code) { _, _ -> linkEmail(activity, email.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Na het aanmaken: laat de server een code mailen en bevestig die. Leeg adres: niets. */
    fun linkEmail(activity: Activity, email: String) {
        val address = email.trim()
        // An empty field ends quietly, with no call and no toast, so callers may pass an optional
        // address after creating an account.
        if (address.isEmpty()) return
        Api.call(activity, "POST", "/api/me/email", JSONObject().put("email", address)) { r ->
            if (!r.ok) return@call toast(activity, r.message)
            // Once the server accepts the address, the mailed code is checked through askCode
            // against the verify endpoint.
            askCode(activity, activity.getString(R.string.email_code_sent, address), "/api/me/email/verify",
                activity.getString(R.string.email_verified))
        }
    }

    private fun setupTotp(activity: Activity) {
        // The reply carries a uri for an authenticator app and the secret itself; the secret goes
        // into the dialog text for manual entry.
        Api.call(activity, "POST", "/api/me/2fa/totp") { r ->
            if (!r.ok) return@call toast(activity, r.message)
            val uri = r.json.optString("uri")
            val open = Button(activity).apply {
                setText(R.string.totp_open_app)
                setOnClickListener {
                    try {
                        // If no installed app handles the uri, startActivity throws and a toast
                        // says so. The code dialog stays open, so a code from a secret typed in by
                        // hand can still be confirmed.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                    } catch (e: Exception) {
                        toast(activity, activity.getString(R.string.totp_no_app))
                    }
                }
            }
            // The open button is passed as an extra view, so it sits above the code field.
            askCode(activity, activity.getString(R.string.totp_intro, r.json.optString("secret")),
                "/api/me/2fa/totp/confirm", activity.getString(R.string.saved), open)
        }
    }

    /** Dialoog die één code vraagt en die naar [path] stuurt. */
    private fun askCode(activity: Activity, message: String, path: String, okText: String, vararg extra: View) {
        // Shared by email verification and app-code setup: confirm posts the trimmed code as
        // "code" to path and toasts okText or the server's message.
        val code = input(activity, R.string.totp_code_hint, InputType.TYPE_CLASS_NUMBER)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.confirm)
            .setMessage(message)
            .setView(column(activity, *extra, code))
            .setPositiveButton(R.string.confirm) { _, _ ->
                Api.call(activity, "POST", path, JSONObject().put("code", code.text.toString().trim())) {
                    toast(activity, if (it.ok) okText else it.message)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun changePassword(activity: Activity) {
        val current = input(activity, R.string.current_password, PASSWORD)
        val next = input(activity, R.string.new_password, PASSWORD)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.change_password)
            .setView(column(activity, current, next))
            .setPositiveButton(R.string.save) { _, _ ->
                val body = JSONObject().put("current", current.text.toString()).put("password", next.text.toString())
                // Sends the current password along with the new one; success reuses the text shown
                // after a password reset.
                Api.call(activity, "PUT", "/api/me/password", body) {
                    toast(activity, if (it.ok) activity.getString(R.string.password_reset_done) else it.message)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Text class with the password variation, so typed characters are hidden.
     */
    private const val PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

    private fun input(activity: Activity, hint: Int, type: Int) = EditText(activity).apply {
        setHint(hint)
        inputType = type
    }

    private fun column(activity: Activity, vararg views: View): LinearLayout {
        // 24 dp in pixels; at density 2.0 that is 48 px at the sides, 24 px on top and none below.
        val pad = (24 * activity.resources.displayMetrics.density).toInt()
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            // Views are stacked top to bottom in argument order, which is why askCode passes its
            // extras before the code field.
            views.forEach(::addView)
        }
    }

    private fun toast(activity: Activity, text: String) =
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
}
