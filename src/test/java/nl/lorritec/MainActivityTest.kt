/*
 * Drives MainActivity in Robolectric. A first start without sign-in hands off to the guide. A
 * signed-in start shows the home screen, switches tabs and keeps the chosen tab when the activity
 * is recreated. An invite deep link opens the Phones tab and is handled only once, and the tab
 * extra also selects Phones.
 */
package nl.lorritec

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartOpensTheGuide() {
        // With no sign-in, create() alone must start OnboardingActivity and finish this activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signedInPhoneShowsHomeAndEachTabWithItsTitle() {
        signIn()
        prefs().deviceName = "Kitchen phone"
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idle()
        assertEquals("Kitchen phone", activity.findViewById<TextView>(R.id.deviceName).text.toString())
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav)
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        // Each bottom-navigation item sets its own toolbar title. The loop ends on Settings, which
        // the recreation below must keep.
        for ((item, title) in listOf(R.id.nav_phones to "Phones", R.id.nav_map to "Map", R.id.nav_settings to "Settings")) {
            nav.selectedItemId = item
            idle()
            assertEquals(title, toolbar.title)
        }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content) is SettingsFragment)
        // Turned or another language: the rebuilt screen keeps the tab and its title.
        val rebuilt = controller.recreate().get()
        idle()
        assertEquals("Settings", rebuilt.findViewById<MaterialToolbar>(R.id.toolbar).title)
        assertTrue(rebuilt.supportFragmentManager.findFragmentById(R.id.content) is SettingsFragment)
    }

    @Test
    fun inviteLinkAndTabExtraOpenPhones() {
        signIn()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lorritec://invite/ABC123"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        val activity = controller.get()
        idle()
        assertEquals(R.id.nav_phones, activity.findViewById<BottomNavigationView>(R.id.nav).selectedItemId)
        // ContactsFragment took the code from the link and looked it up: it is unknown.
        assertEquals(null, activity.pendingInvite)
        // Exactly one toast marks the one lookup; the count is checked again after recreation.
        waitFor("lookup") { ShadowToast.shownToastCount() == 1 }
        // Rebuilt on the Map tab, the link is not handled again.
        activity.select(R.id.nav_map)
        val rebuilt = controller.recreate().get()
        // A fixed wait is used because nothing is expected to happen: a second lookup would raise
        // the toast count to 2.
        repeat(50) { idle(); Thread.sleep(20) }   // time for a lookup's answer, had one been sent
        assertEquals(R.id.nav_map, rebuilt.findViewById<BottomNavigationView>(R.id.nav).selectedItemId)
        assertTrue(rebuilt.supportFragmentManager.findFragmentById(R.id.content) is MapFragment)
        assertEquals(1, ShadowToast.shownToastCount())
        // A fresh launch with EXTRA_TAB set to TAB_PHONES opens ContactsFragment without any link.
        val tab = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app(), MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_PHONES)).setup().get()
        assertTrue(tab.supportFragmentManager.findFragmentById(R.id.content) is ContactsFragment)
    }
}
