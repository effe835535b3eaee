/*
 * Builds a share text with an install link and, when the server grants one, an invitation code,
 * then opens the system share chooser. The invite request runs on a background thread through
 * Api.callBlocking. The chooser is started back on the main looper. Without a server address,
 * share only shows a toast.
 */
package nl.lorritec

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * Deelt deze app via WhatsApp/sms/etc.
 *
 * De ontvanger krijgt:
 *  - een link om de app te installeren (server + /app), en
 *  - als de server er een geeft, een uitnodigingscode om een eigen account te maken.
 */
object AppShare {

    fun share(ctx: Context) {
        val app = ctx.applicationContext
        val server = Prefs(app).serverUrl.trimEnd('/')
        if (server.isEmpty()) {
            Toast.makeText(app, R.string.register_first, Toast.LENGTH_LONG).show(); return
        }
        Toast.makeText(app, R.string.preparing_invite, Toast.LENGTH_SHORT).show()
        thread {
            val r = Api.callBlocking(Prefs(app), "POST", "/api/me/account-invite")
            // A failed request, including a code-0 connection error, leaves code empty, so the
            // text then holds only the install part.
            val code = if (r.ok) r.json.optString("code") else ""
            val text = buildString {
                append(app.getString(R.string.share_install)).append('\n')
                append("$server/app").append('\n')
                if (code.isNotEmpty()) {
                    append('\n')
                    append(app.getString(R.string.share_make_account)).append('\n')
                    append(code).append('\n')
                    append(app.getString(R.string.valid_7_days))
                }
            }
            Handler(Looper.getMainLooper()).post {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
                // context, not from an activity.
                app.startActivity(
                    Intent.createChooser(send, app.getString(R.string.share_app))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}
