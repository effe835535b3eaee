/*
 * Walks OnboardingActivity's six steps through its views. A first start goes through a language
 * change, sign-in and the final start button, and ends by opening MainActivity. When the guide is
 * opened with the guide extra, it starts at step 1 and only finishes.
 */
package nl.lorritec

import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    @org.junit.After
    fun settle() = finishAnimations()

    @Test
    fun firstStartGoesThroughTheGuideToTheMainScreen() {
        val user = Stub.unique("olga")
        Stub.server.addUser(user, "secret123")
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        var a = controller.get()
        // step and next read a, which is reassigned after recreation, so they always act on the
        // current activity instance.
        fun step() = a.findViewById<TextView>(R.id.stepText).text.toString()
        fun next() { a.findViewById<android.view.View>(R.id.next).performClick(); idle() }
        assertEquals("Step 1 of 6", step())
        next()

        // Choosing a language recreates the activity, which comes back on the same page with it marked.
        val langs = a.findViewById<RadioGroup>(R.id.langs)
        (0 until langs.childCount).map { langs.getChildAt(it) as RadioButton }.first { it.text == "Nederlands" }.performClick()
        a = controller.recreate().get()
        assertEquals("Step 2 of 6", step())
        val marked = a.findViewById<RadioGroup>(R.id.langs).let { g ->
            (0 until g.childCount).map { g.getChildAt(it) as RadioButton }.single { it.isChecked }.text
        }
        assertEquals("Nederlands", marked)
        assertEquals("nl", Lang.current(a))

        // Three more steps take the guide from step 2 to step 5, the sign-in page.
        next(); next(); next()
        assertEquals("Step 5 of 6", step())
        a.findViewById<EditText>(R.id.server).setText(Stub.server.url)
        a.findViewById<EditText>(R.id.username).setText(user)
        a.findViewById<EditText>(R.id.password).setText("secret123")
        a.findViewById<android.view.View>(R.id.signIn).performClick()
        // Sign-in is asynchronous, so the hint text is polled until it names the user.
        waitFor("signed in") { a.findViewById<TextView>(R.id.hint).text.toString() == "Signed in as $user" }
        assertTrue(prefs().registered)

        // The start button on step 6 marks onboarding done, starts MainActivity and finishes this
        // activity.
        next()
        a.findViewById<android.view.View>(R.id.start).performClick()
        assertTrue(prefs().onboarded)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun guideFromSettingsStartsAtTheBeginningAndOnlyCloses() {
        // A stored step 3 must be ignored when the guide extra is set.
        prefs().onboardingStep = 3
        val a = Robolectric.buildActivity(OnboardingActivity::class.java,
            android.content.Intent(app(), OnboardingActivity::class.java).putExtra("guide", true)).setup().get()
        assertEquals("Step 1 of 6", a.findViewById<TextView>(R.id.stepText).text.toString())
        // Five clicks move from step 1 to step 6.
        repeat(5) { a.findViewById<android.view.View>(R.id.next).performClick() }
        a.findViewById<android.view.View>(R.id.start).performClick()
        // In guide mode the start button opens nothing and only finishes.
        assertEquals(null, shadowOf(a).nextStartedActivity)
        assertTrue(a.isFinishing)
    }
}
