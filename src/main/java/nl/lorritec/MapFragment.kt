/*
 * Shows the phone's own position and the contacts who share their location as tinted pins on an
 * osmdroid map, with a status line summarising what is drawn. On resume, loadMe fetches the own
 * fix and load fetches the contact links; each successful result calls draw, which rebuilds every
 * overlay and frames the view. requestAll sends a locate request to each sharing contact from the
 * cached list, then reloads after 6 and 15 seconds. The live switch repeats requestAll every 30
 * seconds through the main-thread handler. onPause drops all pending handler work.
 */
package nl.lorritec

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File
import java.time.Instant
import kotlin.concurrent.thread
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class MapFragment : Fragment(R.layout.fragment_map) {

    private lateinit var map: MapView
    private lateinit var status: TextView
    private lateinit var live: MaterialSwitch
    /**
     * Last known own position, set only on the main thread by loadMe; null until a fix arrives, in
     * which case draw leaves out the "you" pin.
     */
    private var me: GeoPoint? = null
    /**
     * Set after the first framing so later redraws, such as live refreshes, don't move the user's
     * view; nothing shown resets it.
     */
    private var fitted = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each run, so it repeats until its callbacks are removed.
     */
    private val liveTick = object : Runnable {
        override fun run() {
            requestAll()
            handler.postDelayed(this, LIVE_INTERVAL_MS)
        }
    }
    /**
     * The callback ignores which permissions were granted; loadMe checks permission itself and
     * returns early without it.
     */
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (isAdded) loadMe()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        Configuration.getInstance().apply {
            userAgentValue = ctx.packageName
            osmdroidBasePath = File(ctx.filesDir, "osmdroid")
            osmdroidTileCache = File(ctx.cacheDir, "osmdroid")
        }

        map = view.findViewById(R.id.map)
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        // Buttons are hidden; zooming is left to the pinch gestures enabled above.
        map.zoomController.setVisibility(
            CustomZoomButtonsController.Visibility.NEVER,
        )
        // Fallback view over the Netherlands until we have something to frame.
        map.controller.setZoom(7.5)
        map.controller.setCenter(GeoPoint(52.1, 5.3))

        status = view.findViewById(R.id.status)
        live = view.findViewById(R.id.live)
        // Removing first keeps a single tick chain even if the switch reports "on" twice.
        live.setOnCheckedChangeListener { _, on ->
            handler.removeCallbacks(liveTick)
            if (on) handler.post(liveTick)
        }
        view.findViewById<View>(R.id.refresh).setOnClickListener { requestAll() }
        view.findViewById<View>(R.id.me).setOnClickListener {
            // With a known position, fly there at zoom 16 over 600 ms; otherwise try to obtain
            // one, and the next draw will show it.
            me?.let { map.controller.animateTo(it, 16.0, 600) } ?: loadMe()
        }

        // Only asks when fine location is missing.
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            locationPermission.launch(
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
        load()
        loadMe()
        // Posting runs one refresh immediately; onPause cleared the previous chain, so only one
        // runs.
        if (live.isChecked) handler.post(liveTick)
        // After an arriving request: pick up the fresh position as it lands.
        if ((activity as? MainActivity)?.mapFocus != null) {
            status.text = getString(R.string.location_requested)
            // These reloads give the contact time to report; draw clears mapFocus once it sees a
            // fresh fix for that contact.
            handler.postDelayed({ if (isAdded) load() }, 6_000)
            handler.postDelayed({ if (isAdded) load() }, 15_000)
        }
    }

    override fun onPause() {
        // A null token removes every callback and message, including liveTick and the delayed
        // reloads.
        handler.removeCallbacksAndMessages(null)
        map.onPause()
        super.onPause()
    }

    /** The phone's own position: reported to the server when registered, else just from the OS. */
    private fun loadMe() {
        val ctx = requireContext().applicationContext
        if (!LocationReporter.hasPermission(ctx)) return
        // The location calls block, so they run off the main thread; the result is posted back,
        // and isAdded guards against the fragment having been detached meanwhile.
        thread {
            val loc = if (Prefs(ctx).registered) {
                LocationReporter.reportBlocking(ctx)
            } else {
                LocationReporter.currentBlocking(ctx)
            }
            handler.post {
                if (isAdded && loc != null) {
                    me = GeoPoint(loc.latitude, loc.longitude)
                    load()
                }
            }
        }
    }

    private fun load() {
        val ctx = requireContext()
        // Without registration no server call is made.
        if (!Prefs(ctx).registered) {
            status.text = getString(R.string.register_first_settings)
            return
        }
        Api.call(ctx, "GET", "/api/me/links") { resp ->
            if (!isAdded) return@call
            if (!resp.ok) {
                status.text = resp.message
                return@call
            }
            // Cache the contacts list so requestAll can use it.
            Prefs(requireContext()).contactsCache = resp.text
            // The self entry is dropped because the own pin comes from me.
            draw(ContactsFragment.parse(resp.text).filter { !it.first.self })
        }
    }

    private fun draw(contacts: List<Pair<ContactsFragment.Contact, JSONObject?>>) {
        map.overlays.clear()

        val points = mutableListOf<GeoPoint>()
        me?.let {
            points.add(it)
            map.overlays.add(marker(it, getString(R.string.you), null, R.color.md_secondary))
        }

        // Zoom in on the focused contact when their fresh position arrives.
        val focus = (activity as? MainActivity)?.mapFocus
        var focusPoint: GeoPoint? = null

        // Only contacts that share their location with us are drawn and counted.
        val sharing = contacts.filter { it.first.theyAllowMe.location }
        for ((c, loc) in sharing) {
            // Sharing contacts without a position still count in sharing.size but get no pin.
            if (loc == null) continue
            val p = GeoPoint(loc.optDouble("lat"), loc.optDouble("lon"))
            points.add(p)
            val time = loc.optString("time")
            val viaNet = loc.optString("source") == "network"
            // Parts are joined with " · " after dropping empty ones, so a GPS fix with no battery
            // text shows just time and accuracy; times older than 15 minutes get the last-seen
            // wording.
            val snippet = listOf(
                ContactsFragment.ago(requireContext(), time).let {
                    if (isRecent(time)) it else getString(R.string.last_seen, it)
                },
                "±${loc.optDouble("accuracy").toInt()} m",
                if (viaNet) getString(R.string.via_network) else "",
                c.battery,
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            map.overlays.add(
                marker(
                    p, c.name, snippet,
                    if (isRecent(time)) R.color.md_primary else R.color.md_outline_strong,
                ),
            )
            // Only a fix younger than 2 minutes triggers the fly-to; otherwise mapFocus stays set
            // for a later load.
            if (c.id == focus && isFresh(time)) focusPoint = p
        }
        map.invalidate()

        // For example, 3 sharing contacts with 2 positions gives the on_map text with 2 and 3.
        val found = sharing.count { it.second != null }
        status.text = when {
            sharing.isEmpty() -> getString(R.string.nobody_shares)
            found == 0 -> getString(R.string.press_refresh)
            else -> getString(R.string.on_map, found, sharing.size)
        }

        // Focus takes precedence over group framing, and marking fitted keeps a later group fit
        // from overriding it.
        if (focusPoint != null) {
            // Fly to the focused contact and zoom in close.
            map.controller.animateTo(focusPoint, 16.0, 600)
            (activity as? MainActivity)?.mapFocus = null
            fitted = true
            return
        }
        // Fit the whole group once, as soon as there is anything to frame.
        when {
            // A single point, for instance only the own position, is centred at zoom 15 rather
            // than boxed.
            !fitted && points.size == 1 -> {
                map.controller.setZoom(15.0)
                map.controller.setCenter(points[0])
                fitted = true
            }
            !fitted && points.size > 1 -> {
                // Deferred with map.post instead of running inside this call; the 1.4 scale adds
                // margin so edge pins aren't clipped.
                map.post {
                    map.zoomToBoundingBox(
                        BoundingBox.fromGeoPointsSafe(points).increaseByScale(1.4f), false,
                    )
                }
                fitted = true
            }
        }
    }

    /**
     * True for a fix within the last 15 minutes; null or unparsable times count as not recent.
     */
    private fun isRecent(iso: String?): Boolean = try {
        Instant.parse(iso).isAfter(Instant.now().minusSeconds(15 * 60L))
    } catch (_: Throwable) { false }

    /** A fix from the last couple of minutes — live enough to zoom in on. */
    private fun isFresh(iso: String?): Boolean = try {
        Instant.parse(iso).isAfter(Instant.now().minusSeconds(2 * 60L))
    } catch (_: Throwable) { false }

    private fun marker(p: GeoPoint, title: String, snippet: String?, colorRes: Int) = Marker(map).apply {
        position = p
        this.title = title
        this.snippet = snippet
        icon = pin(colorRes)
        // Bottom-centre anchoring puts the pin's tip on the position.
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
    }

    /** A tinted pin drawable for a map marker. */
    private fun pin(colorRes: Int): Drawable {
        // mutate keeps the tint from leaking into other users of the same drawable; the pin is
        // then rasterised to a 40 dp bitmap.
        val d = ContextCompat.getDrawable(requireContext(), R.drawable.ic_place)!!.mutate()
        val size = (40 * resources.displayMetrics.density).toInt()
        d.setTint(ContextCompat.getColor(requireContext(), colorRes))
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, size, size)
        d.draw(Canvas(bmp))
        return BitmapDrawable(resources, bmp)
    }

    /** Ask every contact that shares their location to send a fresh fix right now. */
    private fun requestAll() {
        // The live tick can fire without a context; it then does nothing.
        val ctx = context ?: return
        // Relies on the list cached by the last successful load, so it is only as fresh as that
        // response.
        val contacts = ContactsFragment.parse(Prefs(ctx).contactsCache).map { it.first }
            .filter { it.theyAllowMe.location && !it.self }
        if (contacts.isEmpty()) {
            // Nobody to ask: just reload the map.
            load()
            return
        }
        // Each POST is sent without a callback, so failures go unreported here.
        for (c in contacts) Api.call(ctx, "POST", "/api/me/locate/${c.id}")
        loadMe()
        status.text = getString(R.string.locations_requested_from, contacts.joinToString(", ") { it.name })
        // Reload twice as the requested fixes come in.
        handler.postDelayed({ if (isAdded) load() }, 6_000)
        handler.postDelayed({ if (isAdded) load() }, 15_000)
        // The toast appears only for manual refreshes, not on every live tick.
        if (!live.isChecked) Toast.makeText(ctx, R.string.positions_coming, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        /**
         * Interval between live refreshes: 30 seconds.
         */
        const val LIVE_INTERVAL_MS = 30_000L
    }
}
