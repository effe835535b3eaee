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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartOpensTheGuide() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signedInPhoneShowsHomeAndEachTabWithItsTitle() {
        signIn()
        prefs().deviceName = "Kitchen phone"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals("Kitchen phone", activity.findViewById<TextView>(R.id.deviceName).text.toString())
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav)
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        for ((item, title) in listOf(R.id.nav_phones to "Phones", R.id.nav_map to "Map", R.id.nav_settings to "Settings")) {
            nav.selectedItemId = item
            idle()
            assertEquals(title, toolbar.title)
        }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content) is SettingsFragment)
    }

    @Test
    fun inviteLinkAndTabExtraOpenPhones() {
        signIn()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lorritec://invite/ABC123"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        idle()
        assertEquals(R.id.nav_phones, activity.findViewById<BottomNavigationView>(R.id.nav).selectedItemId)
        // ContactsFragment took the code from the link.
        assertEquals(null, activity.pendingInvite)
        val tab = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app(), MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_PHONES)).setup().get()
        assertTrue(tab.supportFragmentManager.findFragmentById(R.id.content) is ContactsFragment)
    }
}
