package nl.lorritec

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import nl.lorritec.stubs.FcmStandIn
import nl.lorritec.stubs.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicInteger

/** One stand-in server for the whole run, on a free port. */
object Stub {
    val server: StubServer by lazy { StubServer(googleClientId = "lorritec-test.apps.example").start() }
    private val n = AtomicInteger()
    /** A name no other test has used. */
    fun unique(base: String) = "$base${n.incrementAndGet()}"
}

fun app(): Application = ApplicationProvider.getApplicationContext()

fun prefs() = Prefs(app())

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets running view animations (text field hints, switches) end within the test that started them. */
fun finishAnimations() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))

/** Runs the main looper until [cond] holds: background calls post their answers there. */
fun waitFor(what: String = "condition", timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (cond()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Makes an account and signs this phone into it through Registrar, as Settings does. */
fun signIn(user: String = Stub.unique("anna"), password: String = "secret123"): String {
    Stub.server.addUser(user, password)
    prefs().serverUrl = Stub.server.url
    var result: Pair<Boolean, String>? = null
    Registrar.register(app(), username = user, password = password) { ok, msg -> result = ok to msg }
    waitFor("sign-in") { result != null }
    assertTrue(result!!.second, result!!.first)
    return user
}

/** Pushes queued for this phone, handed to FcmService. */
fun deliverPushes() = FcmStandIn.deliver(Stub.server)

/** Another phone: a plain HTTPS client of the stand-in server with its own id, key and token. */
class OtherPhone(user: String, password: String, val name: String = "Other phone") {
    val id = java.util.UUID.randomUUID().toString()
    val key = java.util.UUID.randomUUID().toString().replace("-", "")
    val token = "fcm-$id"

    init {
        val r = call("POST", "/api/register", org.json.JSONObject().put("id", id).put("key", key).put("name", name)
            .put("model", "Test").put("token", token).put("username", user).put("password", password))
        check(r.first == 200) { r.second }
    }

    /** Status code and body text. */
    fun call(method: String, path: String, body: Any? = null): Pair<Int, String> {
        val c = java.net.URL(Stub.server.url + path).openConnection() as java.net.HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("X-Device-Id", id)
        c.setRequestProperty("X-Device-Key", key)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", if (body is ByteArray) "audio/mp4" else "application/json")
            c.outputStream.use { it.write(body as? ByteArray ?: body.toString().toByteArray()) }
        }
        val code = c.responseCode
        return code to ((if (code < 300) c.inputStream else c.errorStream)?.use { String(it.readBytes()) } ?: "")
    }

    fun pushes() = Stub.server.takePushes(token)
}

/** The dialog on top, as MaterialAlertDialogBuilder makes it. */
fun dialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

/** The dialog on top when one is showing. */
fun shown() = (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it.isShowing }

fun shownMessage() = shown()?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()

fun androidx.appcompat.app.AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }

/** Taps the list item with this text (its first line). */
fun androidx.appcompat.app.AlertDialog.choose(text: String) {
    val list = listView
    val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().lineSequence().first() == text }
    list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    idle()
}

/** Every view of a type below this one. */
inline fun <reified T : android.view.View> android.view.View.all(): List<T> = tree().filterIsInstance<T>()

fun android.view.View.tree(): List<android.view.View> =
    listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

fun lastToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.toString()
