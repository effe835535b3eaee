package nl.lorritec

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * De tabbladen en welk tabblad getoond wordt.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var nav: BottomNavigationView
    private lateinit var toolbar: MaterialToolbar

    /** Uitnodigingscode uit een lorritec://invite/... link */
    var pendingInvite: String? = null
    /** Telefoon waarop de kaart moet inzoomen (gezocht of aan een gast getoond) */
    var mapFocus: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)
        if (!prefs.onboarded) {
            if (!prefs.registered) {
                // Eerste keer: eerst de uitleg.
                startActivity(Intent(this, OnboardingActivity::class.java))
                // Returning before setContentView leaves nav and toolbar uninitialized, so nothing
                // below may run.
                finish(); return
            }
            // Registered but not onboarded means the account predates the onboarding screens.
            prefs.onboarded = true   // installatie van vóór de uitleg: niet nog eens vragen
        }
        setContentView(R.layout.activity_main)
        prefs.migrateLegacySecret()
        Notifications.createChannels(this)

        toolbar = findViewById(R.id.toolbar)
        nav = findViewById(R.id.nav)
        nav.setOnItemSelectedListener { item -> show(item.itemId); true }
        // Only on first creation: the home tab and the start intent. After a recreate, the restored
        // state brings back the selected tab and its fragment, and onRestoreInstanceState its title.
        if (savedInstanceState == null) { nav.selectedItemId = R.id.nav_home; handleIntent(intent) }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The toolbar does not keep its title.
        toolbar.title = title(nav.selectedItemId)
    }

    override fun onStart() { super.onStart(); AppLock.onStart(this) }

    override fun onStop() { AppLock.onStop(); super.onStop() }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleIntent(intent) }

    override fun onResume() {
        super.onResume()
        // Opnieuw registreren alleen als er al een account is
        if (Prefs(this).registered) Registrar.register(this) { _, _ -> }
        Updater.schedule(this)
        // Meteen rapporteren zodat de kaart actueel is bij opstarten.
        Status.scheduleHeartbeat(this)
        Status.report(this, false)
        OfflineNetwork.apply(this)
        ListenService.apply(this)
    }

    private fun handleIntent(intent: Intent?) {
        val data = intent?.data
        if (data?.scheme == "lorritec" && data.host == "invite") {
            pendingInvite = data.lastPathSegment
            select(R.id.nav_phones)
        } else if (intent?.getStringExtra(EXTRA_TAB) == TAB_PHONES) {
            select(R.id.nav_phones)
        }
    }

    fun select(itemId: Int) {
        // Setting the already selected item does not fire the selected listener, so show is called
        // directly. That rebuilds the tab, for example to pick up pendingInvite.
        if (nav.selectedItemId == itemId) show(itemId) else nav.selectedItemId = itemId
    }

    private fun title(itemId: Int) = when (itemId) {
        R.id.nav_phones -> getString(R.string.nav_phones)
        R.id.nav_map -> getString(R.string.nav_map)
        R.id.nav_settings -> getString(R.string.nav_settings)
        else -> ""
    }

    private fun show(itemId: Int) {
        val fragment = when (itemId) {
            R.id.nav_phones -> ContactsFragment()
            R.id.nav_map -> MapFragment()
            R.id.nav_settings -> SettingsFragment()
            else -> HomeFragment()
        }
        toolbar.title = title(itemId)
        // Each call builds a new fragment instance, so the tab's state is reset.
        supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commit()
    }

    companion object {
        const val EXTRA_TAB = "tab"
        const val TAB_PHONES = "phones"
    }
}
