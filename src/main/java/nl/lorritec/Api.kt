/*
 * Sends HTTP requests to the configured server and wraps every outcome in a Response instead of
 * throwing. call checks for a server address, runs callBlocking on a new background thread and
 * posts the result back to the main looper. callBlocking builds the URL, attaches device identity
 * headers and an optional body, then reads the status and the body. When there is no server
 * address or an exception occurs, the Response has code 0 and carries an error message.
 */
package nl.lorritec

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Dunne HTTP-client op HttpURLConnection.
 */
object Api {

    /**
     * error is set only when no HTTP exchange took place, and code is then 0.
     */
    class Response(val code: Int, val body: ByteArray, val error: String?) {
        val ok get() = code in 200..299
        val text: String get() = String(body, Charsets.UTF_8)
        /**
         * Parsed once on first access; an empty or non-JSON body gives an empty JSONObject, so
         * optString calls return "".
         */
        val json: JSONObject by lazy { runCatching { JSONObject(text) }.getOrDefault(JSONObject()) }
        /**
         * Prefers the local error, then the server's "error" field, else falls back to text such
         * as "HTTP 404".
         */
        val message: String get() = error ?: json.optString("error").ifEmpty { "HTTP $code" }
    }

    /** Async-call (UI). [done] draait op de main thread. */
    fun call(
        ctx: Context, method: String, path: String, body: Any? = null,
        done: (Response) -> Unit = {},
    ) {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        val main = Handler(Looper.getMainLooper())
        if (prefs.serverUrl.isEmpty()) {
            // Even this early failure is delivered through post, so done always runs later on the
            // main thread, never inside call itself.
            main.post { done(Response(0, ByteArray(0), ctx.getString(R.string.fill_server))) }
            return
        }
        thread { val r = callBlocking(prefs, method, path, body); main.post { done(r) } }
    }

    /** Synchroon; blokkeert tot het antwoord binnen is. */
    fun callBlocking(
        prefs: Prefs, method: String, path: String, body: Any? = null,
        adminPassword: String? = null,
    ): Response {
        return try {
            val conn = URL(prefs.serverUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 10000
                conn.readTimeout = 20000
                conn.setRequestProperty("Accept-Language", Lang.current(prefs.ctx))
                conn.setRequestProperty("X-Device-Id", prefs.deviceId)
                conn.setRequestProperty("X-Device-Key", prefs.deviceKey)
                if (adminPassword != null) conn.setRequestProperty("X-Secret", adminPassword)
                // A ByteArray is sent raw as audio; any other body is sent as its toString, so a
                // JSONObject becomes its JSON text.
                val bytes = when (body) {
                    null -> null
                    is ByteArray -> { conn.setRequestProperty("Content-Type", "audio/mp4"); body }
                    else -> {
                        conn.setRequestProperty("Content-Type", "application/json")
                        body.toString().toByteArray(Charsets.UTF_8)
                    }
                }
                if (bytes != null) {
                    conn.doOutput = true
                    conn.setFixedLengthStreamingMode(bytes.size)
                    conn.outputStream.use { it.write(bytes) }
                }
                val code = conn.responseCode
                // For non-2xx codes the error stream is read instead; a null stream gives an empty
                // body.
                val respBody = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.use { it.readBytes() } ?: ByteArray(0)
                Response(code, respBody, null)
            } finally {
                // Runs even when an exception is thrown; that exception is then turned into a
                // code-0 Response below.
                conn.disconnect()
            }
        } catch (e: Exception) {
            Response(0, ByteArray(0), prefs.ctx.getString(R.string.no_connection, e.message ?: ""))
        }
    }
}
