/*
 * Registers this device with the server and creates accounts, doing the network work on a
 * background thread and reporting back on the main thread. `register` checks its preconditions on
 * the caller's thread, then sends the device id, name, model, push token and key, plus any
 * credentials, to `/api/register`. Success stores the registered flag, a server-chosen name and
 * the username. A 2FA request is handed to `on2fa` instead of `done`. `signup` follows the same
 * pattern for `/api/signup`, and both finish through `main`.
 */
package nl.lorritec

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Registreert dit toestel bij de server. */
object Registrar {
  /**
   * Registreer dit apparaat. Is het nog niet geregistreerd, dan is inloggen VERPLICHT:
   * geef gebruikersnaam + wachtwoord of een Google-token mee.
   * [otp] / [on2fa]: 2FA. Vraagt de server om een code, dan krijgt [on2fa] de methodes en
   * of er al een code was meegegeven; [done] wordt dan niet aangeroepen.
   */
  fun register(
    ctx: Context,
    token: String? = null,
    username: String? = null,
    password: String? = null,
    otp: String? = null,
    google: String? = null,
    onOthers: ((JSONArray) -> Unit)? = null,
    on2fa: ((List<String>, Boolean) -> Unit)? = null,
    done: (Boolean, String) -> Unit
  ) {
    val app = ctx.applicationContext
    val prefs = Prefs(app)
    // Precondition failures call `done` at once on the caller's thread, before any thread is
    // started.
    if (prefs.serverUrl.isEmpty()) { done(false, ctx.getString(R.string.fill_server)); return }
    // An already-registered device may re-register with no credentials; otherwise it needs a
    // Google token, or both username and password.
    if (!prefs.registered && google.isNullOrEmpty() && (username.isNullOrEmpty() || password.isNullOrEmpty())) {
      done(false, ctx.getString(R.string.login_required)); return
    }
    thread {
      val (ok, msg) = try {
        // Waits at most 20 s for the push token; a timeout throws and ends up in the catch as
        // `signin_failed`.
        val tok = token ?: Tasks.await(FirebaseMessaging.getInstance().token, 20, TimeUnit.SECONDS)
        val body = JSONObject()
          .put("id", prefs.deviceId)
          .put("name", prefs.deviceName)
          .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
          .put("token", tok)
          .put("key", prefs.deviceKey)
        // The password is sent only together with a non-empty username.
        if (!username.isNullOrEmpty()) body.put("username", username).put("password", password)
        if (!otp.isNullOrEmpty()) body.put("otp", otp)
        // token uit Google Sign-In
        if (!google.isNullOrEmpty()) body.put("google", google)
        val r = Api.callBlocking(prefs, "POST", "/api/register", body)
        if (r.ok) {
          prefs.registered = true
          val renamed = r.json.optString("name")
          if (renamed.isNotEmpty() && renamed != prefs.deviceName) {
            prefs.deviceName = renamed
            // Re-registers without credentials to send the new name; its result is ignored.
            // `registered` is already true, so the login check passes, and a repeat only happens
            // if the server renames the device again.
            register(ctx) { _, _ -> }
          }
          val actualName = r.json.optString("username")
          if (actualName.isNotEmpty()) prefs.username = actualName
        } else if (r.code == 401 && r.json.optBoolean("need2fa") && on2fa != null) {
          val methods = r.json.optJSONArray("methods")
          // A missing `methods` array gives an empty list.
          val list = (0 until (methods?.length() ?: 0)).map { methods!!.getString(it) }
          // An otp was already sent, so a fresh 2FA demand means that code was rejected.
          val wrong = !otp.isNullOrEmpty()
          Handler(Looper.getMainLooper()).post { on2fa(list, wrong) }
          return@thread // het resultaat loopt via on2fa
        } else if (r.code == 401 && username.isNullOrEmpty() && google.isNullOrEmpty()) {
          // Only a 401 on a credential-less re-registration clears the flag; a 401 with
          // credentials leaves it as it was.
          prefs.registered = false // registratie niet meer geldig
        }
        val others = if (r.ok) r.json.optJSONArray("others") else null
        if (others != null && others.length() > 0 && onOthers != null) {
          Handler(Looper.getMainLooper()).post { onOthers(others) }
        }
        r.ok to (if (r.ok) ctx.getString(R.string.signed_in_as, prefs.username) else r.message)
      } catch (e: Exception) { false to ctx.getString(R.string.signin_failed, e.message.orEmpty()) }
      // `done` is always posted to the main looper, also after an exception.
      main(ok, msg, done)
    }
  }

  /** Maak een nieuw account aan met een uitnodigingscode. */
  fun signup(ctx: Context, username: String, password: String, invite: String, done: (Boolean, String) -> Unit) {
    val app = ctx.applicationContext
    val prefs = Prefs(app)
    if (prefs.serverUrl.isEmpty()) { done(false, ctx.getString(R.string.fill_server)); return }
    thread {
      val (ok, msg) = try {
        val body = JSONObject().put("username", username).put("password", password).put("invite", invite)
        val r = Api.callBlocking(prefs, "POST", "/api/signup", body)
        r.ok to (if (r.ok) ctx.getString(R.string.account_created) else r.message)
      } catch (e: Exception) { false to ctx.getString(R.string.signup_failed, e.message.orEmpty()) }
      main(ok, msg, done)
    }
  }

  private fun main(ok: Boolean, msg: String, done: (Boolean, String) -> Unit) {
    Handler(Looper.getMainLooper()).post { done(ok, msg) }
  }
}
