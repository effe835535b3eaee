/*
 * Fills the home screen with the device name and three status cards: account, permission checks
 * and Bluetooth findability. The cards are rebuilt from Prefs and Checks in every onResume, so
 * changes made in settings show on return. Tapping any card switches the hosting MainActivity to
 * the settings tab. A test button starts the alarm.
 */
package nl.lorritec

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * The icon is iconOverride if given, else a check or a warning. Its tint is green when ok, the
     * neutral colour when off and neutralWhenOff is set, and amber otherwise.
     */
    private fun status(
        card: View,
        ok: Boolean,
        title: String,
        subtitle: String,
        onClick: () -> Unit,
        iconOverride: Int? = null,
        neutralWhenOff: Boolean = false,
    ) {
        val icon = card.findViewById<ImageView>(R.id.icon)
        icon.setImageResource(iconOverride ?: if (ok) R.drawable.ic_check_circle else R.drawable.ic_warning)
        val res = when {
            ok -> R.color.ok_green
            neutralWhenOff -> R.color.md_on_surface_variant
            else -> R.color.warn_amber
        }
        icon.setColorFilter(ContextCompat.getColor(requireContext(), res))
        card.findViewById<TextView>(R.id.title).text = title
        card.findViewById<TextView>(R.id.subtitle).text = subtitle
        card.setOnClickListener { onClick() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.test).setOnClickListener {
            // Both Alarm.start and AlarmService.ring run, and the ring call passes no sender.
            Alarm.start(requireContext())
            AlarmService.ring(requireContext())
        }
    }

    override fun onResume() {
        super.onResume()
        val root = requireView()
        val ctx = requireContext()
        val p = Prefs(ctx)

        root.findViewById<TextView>(R.id.deviceName).text = p.deviceName

        // This cast assumes the fragment is hosted by MainActivity; any other host throws when a
        // card is tapped.
        val openSettings = { (activity as MainActivity).select(R.id.nav_settings) }

        // When signed in, the subtitle is the username, or the server URL with its https prefix
        // removed if the username is empty.
        status(
            root.findViewById(R.id.cardAccount), p.registered,
            if (p.registered) getString(R.string.home_signed_in) else getString(R.string.home_not_signed_in),
            if (p.registered) p.username.ifEmpty { p.serverUrl.removePrefix("https://") } else getString(R.string.home_tap_setup),
            onClick = openSettings,
        )

        val checks = Checks.all(ctx)
        // With two failing checks, the title is perms_needed formatted with 2, and the subtitle
        // joins the two failing labels with ", ".
        val missing = checks.count { !it.ok }
        status(
            root.findViewById(R.id.cardChecks), missing == 0,
            if (missing == 0) getString(R.string.perms_ok) else getString(R.string.perms_needed, missing),
            if (missing == 0) getString(R.string.perms_ok_sub)
            else checks.filter { !it.ok }.joinToString(", ") { it.label },
            onClick = openSettings,
        )

        // The card always shows the Bluetooth icon, and a disabled beacon gets the neutral tint
        // instead of the amber warning.
        status(
            root.findViewById(R.id.cardBle), p.bleEnabled,
            if (p.bleEnabled) getString(R.string.ble_findable) else getString(R.string.ble_off_title),
            if (p.bleEnabled) getString(R.string.ble_on_sub) else getString(R.string.ble_off_sub),
            onClick = openSettings,
            iconOverride = R.drawable.ic_bluetooth,
            neutralWhenOff = true,
        )
    }
}
