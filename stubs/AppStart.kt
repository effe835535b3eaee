/*
 * The app's start here (Robolectric is its host): starts the stand-in server in this JVM (or uses
 * the one that -Dlorritec.server names), fills in its address as a user would, opens the launcher
 * activity with the real manifest and resources, walks the first-start guide into an account on
 * that server and through the four tabs, hands queued pushes to FcmService (and runs the services
 * the app starts, as Android would), and saves what the
 * screen shows as PNG files in target/screens. Run: see README.md.
 */
package nl.lorritec.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import nl.lorritec.MainActivity
import nl.lorritec.Prefs
import nl.lorritec.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    private val out = File(System.getProperty("lorritec.screens", "target/screens")).apply { mkdirs() }

    private fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun shot(a: Activity, name: String) {
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File(out, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${File(out, "$name.png")}")
    }

    @Test
    fun start() {
        val own = System.getProperty("lorritec.server").isNullOrEmpty()
        val server = if (own) StubServer(googleClientId = "lorritec.apps.example").start() else null
        val url = server?.url ?: System.getProperty("lorritec.server")
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).serverUrl = url
        val user = System.getProperty("lorritec.user", "demo")
        val password = "demo-pass-1"
        server?.addUser(user, password)

        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val guideIntent = shadowOf(first).nextStartedActivity
        val guide = Robolectric.buildActivity(Class.forName(guideIntent.component!!.className) as Class<AppCompatActivity>, guideIntent)
            .setup().visible().get()
        for (page in 1..6) {
            settle(300)
            shot(guide, "guide-$page")
            if (guide.findViewById<View>(R.id.signIn)?.isShown == true) {
                guide.findViewById<EditText>(R.id.server).setText(url)
                guide.findViewById<EditText>(R.id.username).setText(user)
                guide.findViewById<EditText>(R.id.password).setText(password)
                // On a server of its own the account is made with its invite code (-Dlorritec.invite).
                if (own) guide.findViewById<View>(R.id.signIn).performClick() else {
                    guide.findViewById<EditText>(R.id.inviteCode).setText(System.getProperty("lorritec.invite", ""))
                    guide.findViewById<View>(R.id.signUp).performClick()
                }
                settle(3000)
                shot(guide, "guide-$page-signed-in")
            }
            if (page < 6) guide.findViewById<View>(R.id.next).performClick()
        }
        guide.findViewById<View>(R.id.start).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav)
        for ((item, name) in listOf(R.id.nav_home to "home", R.id.nav_phones to "phones", R.id.nav_map to "map", R.id.nav_settings to "settings")) {
            nav.selectedItemId = item
            settle()
            server?.let { FcmStandIn.deliver(it) }
            HostApplication.runStartedServices()
            shot(main, name)
        }
        server?.stop()
    }
}
