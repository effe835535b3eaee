/*
 * Shows the user's own devices and the devices others share with them, and runs every linking flow
 * from this one screen. Each onResume runs load, which fetches the link list, caches it and
 * renders device cards grouped by owner. load then calls loadPeople, which fetches linked persons
 * and appends their block below the cards. Cards offer only the actions the other side allows. The
 * dialogs that change links, rights or devices end by calling load again, so the list is rebuilt
 * from the server instead of patched locally. The fields mine and people hold what the last render
 * and loadPeople produced, and the sharing dialogs read them.
 */
package nl.lorritec

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Contacten: mijn eigen apparaten en de apparaten die anderen met mij delen,
 * gegroepeerd per eigenaar.
 *
 * `theyAllowMe` is wat ik bij de ander mag, `iAllowThem` wat de ander bij mij mag.
 */
class ContactsFragment : Fragment(R.layout.fragment_contacts) {

    /**
     * One row of the link list, as built by parse. id is the device id used in every per-device
     * API path, and bleCode is the hex key for the offline search. own, self and primary decide
     * which card layout and which menu apply. For a shared device, owner is the section heading
     * and ownerId is matched against Person.id to open the sharing dialog.
     */
    data class Contact(
        val id: String,
        val name: String,
        val lastSeen: String,
        val theyAllowMe: Perms,
        val iAllowThem: Perms,
        val bleCode: String,
        val battery: String,  // "" als onbekend
        val own: Boolean = false,  // een apparaat van mezelf
        val self: Boolean = false,
        // Mijn hoofdapparaat
        val primary: Boolean = false,
        val owner: String = "",   // de kop in de gegroepeerde lijst
        val ownerId: String = "",  // id van de eigenaar, om de persoon te vinden
        val model: String = "",  // toestelmodel, als gemeld
    )

    /**
     * Wat de ander mag, als losse keuzes. De kaart toont alleen de acties
     * die mogen.
     */
    data class Perms(
        val alarm: Boolean,
        val message: Boolean,
        val voice: Boolean,
        val location: Boolean,
    ) {
        /**
         * Joins the short labels of the granted choices in the fixed order alarm, messages, voice,
         * location. For example, alarm and location alone give those two labels separated by a
         * comma. No choices at all give the perm_nothing text rather than an empty string.
         */
        fun describe(ctx: Context): String =
            listOf(
                if (alarm) ctx.getString(R.string.perm_alarm_short) else null,
                if (message) ctx.getString(R.string.perm_messages_short) else null,
                if (voice) ctx.getString(R.string.perm_voice_short) else null,
                if (location) ctx.getString(R.string.perm_location_short) else null,
            ).filterNotNull().joinToString(", ").ifEmpty { ctx.getString(R.string.perm_nothing) }

        /**
         * Writes the four flags under the same keys that from reads, so from(toJson()) gives back
         * an equal Perms.
         */
        fun toJson(): JSONObject =
            JSONObject().put("alarm", alarm).put("message", message)
                .put("voice", voice).put("location", location)

        companion object {
            // Everything allowed. Used as the starting state of the editor when inviting, when
            // accepting, and when sharing a device that is not shared yet.
            val ALL = Perms(true, true, true, true)
            // A null object or a missing key reads as false, so an absent permission block means
            // nothing is allowed.
            fun from(o: JSONObject?) = Perms(
                o?.optBoolean("alarm") == true, o?.optBoolean("message") == true,
                o?.optBoolean("voice") == true, o?.optBoolean("location") == true,
            )
        }
    }

    /**
     * Een gekoppelde persoon: wat ik per apparaat met hem deel en hoeveel
     * apparaten hij met mij deelt.
     */
    data class Person(
        val id: String,
        val username: String,
        val iShare: Map<String, Perms>,  // device-id → wat ik deel
        val theyShare: Int,      // aantal apparaten dat de ander deelt
    )

    /**
     * Linked persons from the last successful loadPeople. The list is empty until that call
     * returns, so until then a card's more button falls back to the settings dialog.
     */
    private var people = listOf<Person>()

    /**
     * Both are bound in onViewCreated and must not be touched before it; load and the render
     * methods write into them.
     */
    private lateinit var status: TextView
    private lateinit var list: LinearLayout

    // Lopende BLE-zoektocht.
    private var finder: BleFinder? = null

    // Actie die wacht tot de gevraagde rechten zijn gegeven.
    private var afterPermission: (() -> Unit)? = null
    /**
     * Registered during construction, as the activity-result API requires. The callback runs the
     * single stored action only when every requested permission was granted, and otherwise shows
     * the need_permission toast.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val action = afterPermission
            // Cleared before the action runs, so a later answer cannot replay it.
            afterPermission = null
            if (result.values.all { it }) action?.invoke()
            else toast(getString(R.string.need_permission))
        }

    /** Een gescande QR levert de uitnodigingscode. */
    private val scanLauncher =
        registerForActivityResult(ScanContract()) { result ->
            result.contents?.let { handleCode(codeFrom(it)) }
        }

    /**
     * Binds the status line and the card container and wires the three linking buttons. onResume
     * relies on these bindings when it calls load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        status = view.findViewById(R.id.status)
        list = view.findViewById(R.id.contacts)
        view.findViewById<View>(R.id.invite).setOnClickListener { invite() }
        view.findViewById<View>(R.id.enterCode).setOnClickListener { enterCode() }
        view.findViewById<View>(R.id.scan).setOnClickListener { scan() }
    }

    /**
     * Reloads on every resume, then takes over an invite that the activity handed over. The field
     * is cleared before handleCode runs, so the same invite is handled only once.
     */
    override fun onResume() {
        super.onResume()
        load()
        // Uitnodiging die de activity heeft ontvangen
        val main = activity as? MainActivity ?: return
        main.pendingInvite?.let {
            main.pendingInvite = null
            handleCode(it)
        }
    }

    /**
     * Stops a running Bluetooth search when the views go, since its callback writes to the status
     * view.
     */
    override fun onDestroyView() {
        finder?.cancel()
        super.onDestroyView()
    }

    /** Rechten die al zijn gegeven niet weer vragen. */
    private fun withPermissions(perms: Array<String>, action: () -> Unit) {
        // Runs the action at once when every permission is already granted. Otherwise it parks the
        // action and asks, and the launcher callback runs it later.
        val ctx = requireContext()
        if (perms.all {
            ContextCompat.checkSelfPermission(ctx, it) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }) action()
        else {
            // Only one action can wait at a time; a second request before the answer replaces the
            // first.
            afterPermission = action
            permissionLauncher.launch(perms)
        }
    }

    /**
     * Without registration it only shows a hint and makes no request.
     */
    private fun load() {
        if (!Prefs(requireContext()).registered) {
            status.text = getString(R.string.register_first_settings)
            return
        }
        // On success the raw text is cached, rendered in online mode, and then people are loaded.
        // A code of 0 with a non-empty cache renders the cached list in offline mode. Any other
        // failure shows the response message in the status line.
        Api.call(requireContext(), "GET", "/api/me/links") { resp ->
            if (!isAdded) return@call
            val prefs = Prefs(requireContext())
            if (resp.ok) {
                prefs.contactsCache = resp.text
                render(resp.text, offline = false)
                loadPeople()
            } else if (resp.code == 0 && prefs.contactsCache.isNotEmpty()) {
                // Geen netwerk, maar wel iets om uit te bellen via BLE
                render(prefs.contactsCache, offline = true)
            } else {
                status.text = resp.message
                status.isVisible = true
            }
        }
    }

    private fun loadPeople() {
        Api.call(requireContext(), "GET", "/api/me/people") { resp ->
            if (!isAdded || !resp.ok) return@call
            // Unparsable text leaves the previous people list in place and skips renderPeople.
            val arr = runCatching { JSONArray(resp.text) }.getOrNull() ?: return@call
            // Each person maps the keys of iShare (device ids) to their Perms. A missing iShare
            // gives an empty map and a missing theyShare gives 0.
            people = (0 until arr.length()).map { i ->
                val j = arr.getJSONObject(i)
                val sh = j.optJSONObject("iShare")
                Person(
                    id = j.getString("id"), username = j.optString("username"),
                    iShare = sh?.keys()?.asSequence()
                        ?.associateWith { d -> Perms.from(sh.optJSONObject(d)) } ?: emptyMap(),
                    theyShare = j.optInt("theyShare"),
                )
            }
            // The block lands after the cards, because load calls loadPeople only after render has
            // filled the list.
            renderPeople()
        }
    }

    /**
     * Adds a heading straight into the card list, using the section title style.
     */
    private fun section(title: String) {
        list.addView(TextView(requireContext(), null, 0, R.style.App_SectionTitle).apply {
            text = title
        })
    }

    /** Toont de contactenlijst; offline komt die uit de cache. */
    private fun render(json: String, offline: Boolean) {
        // Only the contact half of each parsed pair is needed here; the location half is dropped.
        val contacts = parse(json).map { it.first }
        // Stored for sharing, which offers only these own devices.
        mine = contacts.filter { it.own }
        status.text = if (offline) getString(R.string.offline_ble_only) else ""
        status.isVisible = status.text.isNotEmpty()
        // Clearing all views also drops the people block. An online render gets it back through
        // loadPeople, but an offline render leaves it out.
        list.removeAllViews()

        // Mijn apparaten bovenaan
        val own = contacts.filter { it.own }
        if (own.isNotEmpty()) {
            section(getString(R.string.my_devices))
            own.forEach { list.addView(card(it)) }
        }

        // Gedeelde apparaten, gegroepeerd per eigenaar
        val friends = contacts.filter { !it.own }.groupBy { it.owner }
        friends.forEach { (partner, these) ->
            section(getString(R.string.shared_by, partner))
            these.forEach { list.addView(card(it)) }
        }
        // Offline, the empty-state text is skipped.
        if (offline) return
        // True for an empty list as well as for a list of only own devices, so the hint appears
        // whenever no shared device is listed.
        if (contacts.all { it.own }) {
            list.addView(TextView(requireContext()).apply {
                text = getString(R.string.no_contacts)
                setPadding(8, 24, 8, 8)
            })
        }
    }

    /** Gekoppelde personen, als eigen blok onderaan de lijst. */
    private fun renderPeople() {
        // Removes an earlier people block by its tag, so repeated calls never stack two blocks.
        list.findViewWithTag<View>("people")?.let { list.removeView(it) }
        if (people.isEmpty()) return
        // The tag set here is what the lookup above finds on the next call.
        val box = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            tag = "people"
        }
        box.addView(TextView(requireContext(), null, 0, R.style.App_SectionTitle).apply {
            text = getString(R.string.people_title)
        })
        val inflater = LayoutInflater.from(requireContext())
        people.forEach { p ->
            val row = inflater.inflate(R.layout.item_status, box, false)
            row.findViewById<ImageView>(R.id.icon).apply {
                setImageResource(R.drawable.ic_people)
                setColorFilter(ContextCompat.getColor(requireContext(), R.color.md_on_surface_variant))
            }
            row.findViewById<TextView>(R.id.title).text = p.username
            row.findViewById<TextView>(R.id.subtitle).text =
                getString(R.string.person_sub, p.iShare.size, p.theyShare)
            row.setOnClickListener { sharing(p) }
            box.addView(row)
        }
        list.addView(box)
    }

    /** Kaart voor één apparaat, met de acties die de ander toestaat. */
    private fun card(c: Contact): View {
        // Builds one device card: the header texts, a permissions line, the more button and a row
        // of action buttons that depends on theyAllowMe. The row is inflated against list without
        // attaching it, so its layout params fit the container the caller adds it to.
        val inflater = LayoutInflater.from(requireContext())
        val row = inflater.inflate(R.layout.item_contact, list, false)
        // Uses the first character of the trimmed name, upper-cased; an empty name leaves the
        // avatar blank.
        row.findViewById<TextView>(R.id.avatar).text = c.name.trim().take(1).uppercase()
        row.findViewById<TextView>(R.id.name).text = c.name
        val seen = if (c.self) getString(R.string.this_device)
            else getString(R.string.last_seen, ago(requireContext(), c.lastSeen))
        // Empty parts are dropped, so without battery data only the seen text appears and no stray
        // separator is left.
        row.findViewById<TextView>(R.id.seen).text =
            listOf(seen, c.battery).filter { it.isNotEmpty() }.joinToString("  \u00b7  ")
        // Eén regel, in mensentaal.
        val permsView = row.findViewById<TextView>(R.id.perms)
        if (c.own && c.primary) permsView.text = getString(R.string.main_device)
        else if (c.own) permsView.isGone = true
        else permsView.text = getString(
            R.string.perms_summary,
            c.theyAllowMe.describe(requireContext()), c.iAllowThem.describe(requireContext()))
        // Own devices open the manage menu. For a shared device the owner is looked up among
        // people by ownerId. If that person is not loaded, the per-link settings dialog opens
        // instead.
        row.findViewById<View>(R.id.more).setOnClickListener {
            if (c.own) manage(c)
            else people.find { it.id == c.ownerId }?.let { sharing(it) } ?: settings(c)
        }

        val actions = row.findViewById<LinearLayout>(R.id.actions)
        // Returns early, so this card gets no buttons and no empty action row.
        if (c.self) {  // het eigen apparaat kun je niet bellen
            actions.isVisible = false
            return row
        }

        // Actieknop met label en icoon; `loud` maakt hem opvallend.
        fun add(label: String, icon: Int, loud: Boolean = false, onClick: () -> Unit) {
            // Each button is inflated with actions as its parent, so its layout params are
            // LinearLayout params; the margin cast below relies on that.
            val b = inflater.inflate(R.layout.item_action, actions, false)
            val ink = ContextCompat.getColor(requireContext(),
                if (loud) R.color.md_on_primary else R.color.md_on_secondary_container)
            b.findViewById<TextView>(R.id.label).apply {
                text = label
                setTextColor(ink)
            }
            b.findViewById<ImageView>(R.id.icon).apply {
                setImageResource(icon)
                setColorFilter(ink)
            }
            b.contentDescription = label
            if (loud)
                b.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.md_primary)
            // Only buttons after the first get a 6 dp start gap, converted to pixels by the screen
            // density; at density 2 that is 12 px.
            if (actions.childCount > 0)
                (b.layoutParams as LinearLayout.LayoutParams).marginStart =
                    (6 * resources.displayMetrics.density).toInt()
            actions.addView(b)
            b.setOnClickListener { onClick() }
        }

        // Buttons are added in a fixed order, with alarm first and highlighted, and only for
        // rights the other side grants.
        if (c.theyAllowMe.alarm) {
            add(getString(R.string.action_alarm), R.drawable.ic_bell, loud = true) { confirmAlarm(c) }
        }
        if (c.theyAllowMe.message) add(getString(R.string.action_message), R.drawable.ic_chat) {
            sendMessage(c)
        }
        if (c.theyAllowMe.voice) add(getString(R.string.action_talk), R.drawable.ic_mic) {
            TalkActivity.open(requireContext(), c.id, c.name)
        }
        if (c.theyAllowMe.location) add(getString(R.string.action_location), R.drawable.ic_place) {
            locate(c)
        }
        // With no rights granted, the empty row is hidden.
        if (actions.childCount == 0) actions.isVisible = false
        return row
    }

    /** Vraagt de locatie van het apparaat op en opent daarna de kaart. */
    private fun locate(c: Contact) {
        // Asks the server for the device's location. On failure it only shows the message. On
        // success it stores the device id as the map focus before switching to the map tab.
        Api.call(requireContext(), "POST", "/api/me/locate/${c.id}") { resp ->
            if (!isAdded) return@call
            // The return with the toast compiles because toast returns Unit.
            if (!resp.ok) return@call toast(resp.message)
            toast(getString(R.string.location_requested_from, c.name))
            // Kaart openen, gericht op dit apparaat.
            (activity as? MainActivity)?.let { it.mapFocus = c.id; it.select(R.id.nav_map) }
        }
    }

    /**
     * Own devices from the last render, read by sharing; a failed load leaves the previous value
     * in place.
     */
    private var mine = listOf<Contact>()

    /** Zoekt het apparaat via BLE met de gedeelde sleutel, zonder internet. */
    private fun findViaBluetooth(c: Contact) = withPermissions(BleFinder.PERMISSIONS) {
        // Turns the hex bleCode into bytes, two characters per byte, so the 32-character code that
        // confirmAlarm requires gives a 16-byte key.
        val key = c.bleCode.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        status.isVisible = true
        status.text = getString(R.string.ble_searching, c.name)
        // Any earlier search is cancelled first, so only one finder runs and its callback alone
        // drives the status line.
        finder?.cancel()
        // The callback clears finder, and updates views only while the fragment is attached. A hit
        // shows the device name with the detail; a miss shows only the detail.
        finder = BleFinder(requireContext(), key) { found, detail ->
            finder = null
            if (isAdded) {
                status.text = ""
                status.isVisible = false
                toast(if (found) getString(R.string.name_and_message, c.name, detail) else detail)
            }
        }.also { it.start() }
    }

    private fun sendMessage(c: Contact) {
        // Message text is capped at 500 characters.
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.message_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            filters = arrayOf(InputFilter.LengthFilter(500))
        }
        // Hoe het bericht binnenkomt; alarm alleen als de ander dat toestaat.
        fun radio(label: String) = RadioButton(requireContext()).apply {
            text = label; id = View.generateViewId()
        }
        val silent = radio(getString(R.string.mode_silent))
        val vibrate = radio(getString(R.string.mode_vibrate))
        val sound = radio(getString(R.string.mode_sound))
        // The alarm choice is always listed, but it is disabled and gets a different label when
        // the other side does not allow alarms.
        val loud = radio(
            getString(if (c.theyAllowMe.alarm) R.string.mode_alarm else R.string.mode_alarm_denied),
        ).apply { isEnabled = c.theyAllowMe.alarm }
        val how = RadioGroup(requireContext()).apply {
            addView(silent); addView(vibrate); addView(sound); addView(loud)
            // Sound is pre-selected, so one mode is chosen when the dialog opens. The user can
            // move the choice but cannot clear it.
            check(sound.id)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.message_to, c.name))
            .setView(column(input, how))
            .setPositiveButton(R.string.send) { _, _ ->
                val body = JSONObject()
                    .put("text", input.text.toString())
                    .put("sound", how.checkedRadioButtonId == sound.id)
                    .put("vibrate", how.checkedRadioButtonId == vibrate.id)
                    .put("alarm", how.checkedRadioButtonId == loud.id)
                // The body carries one flag per mode. Silent has no flag of its own and is sent as
                // all three flags false.
                post("/api/me/message/${c.id}", body, getString(R.string.message_sent))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Alarm via internet, via BLE (als er een sleutel is), of het alarm stoppen. */
    private fun confirmAlarm(c: Contact) {
        // Each entry pairs a label with its action, and the tapped index picks the pair, so labels
        // and actions stay matched by list position.
        val options = mutableListOf<Pair<String, () -> Unit>>(
            getString(R.string.alarm_via_internet) to
                { post("/api/me/ring/${c.id}", null, getString(R.string.alarm_sent_to, c.name)) },
        )
        // The Bluetooth option appears only when the stored key has exactly 32 characters.
        if (c.bleCode.length == 32) options += getString(R.string.alarm_via_ble) to
            { findViaBluetooth(c) }
        // Stop is offered whether or not an alarm was sent from this screen.
        options += getString(R.string.stop_alarm) to
            { post("/api/me/stop/${c.id}", null, getString(R.string.stop_sent)) }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.ring_title, c.name))
            .setItems(options.map { it.first }.toTypedArray()) { _, i -> options[i].second() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun settings(c: Contact) {
        // read is called only when Save is pressed, so it captures the final checkbox states.
        val (view, read) = permsEditor(getString(R.string.what_may, c.name), c.iAllowThem)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(c.name)
            .setView(column(view))
            .setPositiveButton(R.string.save) { _, _ ->
                put("/api/me/links/${c.id}/perms", read().toJson())
            }
            .setNeutralButton(R.string.unlink) { _, _ -> unlink(c) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Asks for confirmation, then deletes the link and reloads whether or not the delete
     * succeeded.
     */
    private fun unlink(c: Contact) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.unlink_title, c.name))
            .setMessage(R.string.unlink_msg)
            .setPositiveButton(R.string.unlink) { _, _ ->
                Api.call(requireContext(), "DELETE", "/api/me/links/${c.id}") {
                    if (!isAdded) return@call
                    toast(if (it.ok) getString(R.string.unlinked) else it.message)
                    load()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** POST met een toast van het resultaat. */
    private fun post(path: String, body: JSONObject?, okText: String) {
        // Unlike the other request helpers, this one neither reloads the list nor checks isAdded.
        // toast itself shows nothing when there is no context.
        Api.call(requireContext(), "POST", path, body) {
            toast(if (it.ok) okText else it.message)
        }
    }

    /**
     * Sends the body, reports saved or the error, and reloads in both cases.
     */
    private fun put(path: String, body: JSONObject?) {
        Api.call(requireContext(), "PUT", path, body) {
            if (!isAdded) return@call
            toast(if (it.ok) getString(R.string.saved) else it.message)
            load()
        }
    }

    /**
     * Requires registration; without it, the method only shows the hint.
     */
    private fun invite() {
        if (!Prefs(requireContext()).registered) {
            toast(getString(R.string.register_first_settings)); return
        }
        // The editor starts with every right allowed. The chosen set is sent as allow, and the
        // code from the reply is shown by showInvite.
        val (view, read) = permsEditor(getString(R.string.what_may_other), Perms.ALL)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.invite)
            .setView(column(view))
            .setPositiveButton(R.string.make_code) { _, _ ->
                Api.call(requireContext(), "POST", "/api/me/invite",
                    JSONObject().put("allow", read().toJson())) { resp ->
                    if (!isAdded) return@call
                    if (resp.ok) showInvite(resp.json.getString("code"))
                    else toast(resp.message)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showInvite(code: String) {
        // De QR bevat de uitnodigingslink; de code staat eronder.
        val prefs = Prefs(requireContext())
        // trimEnd removes trailing slashes, so a server URL with or without a final slash produces
        // the same link with a single slash before i.
        val url = "${prefs.serverUrl.trimEnd('/')}/i/$code"

        // 240 dp in pixels, used as both the width and the height of the QR bitmap.
        val size = (240 * resources.displayMetrics.density).toInt()
        val qr = ImageView(requireContext()).apply {
            setImageBitmap(BarcodeEncoder().encodeBitmap(url, BarcodeFormat.QR_CODE, size, size))
            setBackgroundColor(Color.WHITE)
            adjustViewBounds = true
        }
        val codeView = TextView(requireContext()).apply {
            text = code
            textSize = 34f
            gravity = Gravity.CENTER
            letterSpacing = 0.2f
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
            setPadding(0, 24, 0, 8)
        }
        val hint = TextView(requireContext()).apply {
            text = getString(R.string.invite_hint)
            gravity = Gravity.CENTER
        }

        // Done reloads the list. Share sends the server URL, the code and the link as plain text
        // through the system chooser.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.your_invite)
            .setView(column(qr, codeView, hint))
            .setPositiveButton(R.string.done) { _, _ -> load() }
            .setNeutralButton(R.string.share) { _, _ ->
                val send = getString(R.string.invite_share_text,
                    Prefs(requireContext()).serverUrl, code, url)
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, send),
                    getString(R.string.share)))
            }
            .show()
    }

    private fun enterCode() {
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.code_example)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // Six characters, the length handleCode insists on. The cap-characters flag only
            // affects the keyboard, so handleCode upper-cases the text again.
            filters = arrayOf(InputFilter.LengthFilter(6))
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.enter_code)
            .setView(column(input))
            .setPositiveButton(R.string.next) { _, _ -> handleCode(input.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun scan() {
        // Limits scanning to QR codes. The result arrives in scanLauncher, which passes it through
        // codeFrom.
        scanLauncher.launch(ScanOptions()
            .setDesiredBarcodeFormats("QR_CODE")
            .setPrompt(getString(R.string.scan_prompt))
            .setBeepEnabled(false)
            .setOrientationLocked(false))
    }

    // Een QR kan een link zijn; dan is de code het laatste padstuk.
    private fun codeFrom(contents: String): String {
        // Content containing a slash is parsed as a URI, and its last path segment is the code; a
        // link ending in /i/ABC123 yields ABC123. Plain text such as ABC123 is returned trimmed.
        val fromUrl = Uri.parse(contents.trim()).lastPathSegment
            ?.takeIf { contents.contains("/") }
        return fromUrl ?: contents.trim()
    }

    /** Zoekt de uitnodiging op en vraagt om bevestiging. */
    private fun handleCode(raw: String) {
        // Removes surrounding spaces and upper-cases, so ' abc123 ' becomes ABC123.
        val code = raw.trim().uppercase()
        // Anything other than exactly six characters stops here with a hint, before any request.
        // The return compiles because toast returns Unit.
        if (code.length != 6) return toast(getString(R.string.code_six))

        Api.call(requireContext(), "GET", "/api/me/invite/$code") { resp ->
            if (!isAdded) return@call
            if (!resp.ok) {
                toast(resp.message); return@call
            }
            // Komt de uitnodiging van het apparaat van iemand, dan noemen we ook de eigenaar.
            val who = resp.json.getJSONObject("from").optString("name")
            // A non-empty owner turns the name into the device_of form, which names both the
            // device and its owner.
            val owner = resp.json.optString("owner")
            val name = if (owner.isEmpty()) who else getString(R.string.device_of, who, owner)
            // A missing theyAllowMe block reads as nothing allowed.
            val theyAllow = Perms.from(resp.json.optJSONObject("theyAllowMe"))
            accept(code, name, theyAllow)
        }
    }

    private fun accept(code: String, from: String, theyAllowMe: Perms) {
        val intro = TextView(requireContext()).apply {
            text = getString(R.string.gives_you, from, theyAllowMe.describe(requireContext()))
        }
        val (view, read) = permsEditor(getString(R.string.what_may_this, from), Perms.ALL)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.link_with, from))
            .setView(column(intro, view))
            .setPositiveButton(R.string.accept) { _, _ ->
                Api.call(requireContext(), "POST", "/api/me/invite/$code/accept",
                    JSONObject().put("allow", read().toJson())) { resp ->
                    if (!isAdded) return@call
                    // On success, one toast shows the linked text with the hint on a second line.
                    toast(if (resp.ok) "${getString(R.string.linked_with, from)}\n${getString(R.string.share_more_hint)}"
                        else resp.message)
                    load()
                }
            }
            .setNegativeButton(R.string.decline, null)
            .show()
    }

    /** Beheer van een eigen apparaat. */
    private fun manage(c: Contact) {
        // Menu for an own device: rename always, then set or unset main depending on primary.
        // Remote sign-out and removal appear only for devices other than this one.
        val opts = mutableListOf<Pair<String, () -> Unit>>(
            getString(R.string.rename) to { rename(c) },
        )
        // The unset option sends an empty device id to the primary endpoint.
        opts += if (c.primary) getString(R.string.unset_main) to { setPrimary("") }
            else getString(R.string.make_main) to { setPrimary(c.id) }
        if (!c.self) opts += getString(R.string.sign_out_remote) to { signOutRemote(c) }
        if (!c.self) opts += getString(R.string.remove_device) to { removeDevice(c) }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(c.name)
            .setItems(opts.map { it.first }.toTypedArray()) { _, i -> opts[i].second() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun rename(c: Contact) {
        val input = EditText(requireContext()).apply {
            setText(c.name)
            filters = arrayOf(InputFilter.LengthFilter(40))
            setSelection(text.length)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.rename)
            .setView(column(input))
            .setPositiveButton(R.string.save) { _, _ ->
                val name = input.text.toString().trim()
                // A blank name closes the dialog without a request.
                if (name.isEmpty()) return@setPositiveButton
                Api.call(requireContext(), "PUT", "/api/me/devices/${c.id}/name",
                    JSONObject().put("name", name)) { resp ->
                    if (!isAdded) return@call
                    // Renaming this device also updates the locally stored name, but only after
                    // the server accepted it.
                    if (resp.ok && c.self) Prefs(requireContext()).deviceName = name
                    toast(if (resp.ok) getString(R.string.renamed) else resp.message)
                    load()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun setPrimary(deviceId: String) {
        Api.call(requireContext(), "PUT", "/api/me/primary",
            JSONObject().put("device", deviceId)) { resp ->
            if (!isAdded) return@call
            // The success text depends on whether the id was empty, that is, whether main was
            // unset or set.
            toast(if (!resp.ok) resp.message
                else getString(if (deviceId.isEmpty()) R.string.main_unset_done else R.string.main_set_done))
            load()
        }
    }

    private fun signOutRemote(c: Contact) {
        Api.call(requireContext(), "POST", "/api/me/logout-device/${c.id}") { resp ->
            if (!isAdded) return@call
            toast(if (resp.ok) getString(R.string.signed_out_remote, c.name) else resp.message)
            load()
        }
    }

    private fun removeDevice(c: Contact) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.remove_device_title, c.name))
            .setMessage(R.string.remove_device_msg)
            .setPositiveButton(R.string.remove) { _, _ ->
                Api.call(requireContext(), "DELETE", "/api/me/devices/${c.id}") { resp ->
                    if (!isAdded) return@call
                    toast(if (resp.ok) getString(R.string.removed_device, c.name) else resp.message)
                    load()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Kies een eigen apparaat om met deze persoon te delen. */
    private fun sharing(p: Person) {
        // Reads the own devices of the last render; with none, no dialog is shown.
        val devices = mine
        if (devices.isEmpty()) return
        val rows = devices.map { d ->
            "${d.name}\n   ${p.iShare[d.id]?.describe(requireContext()) ?: getString(R.string.not_shared)}"
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.sharing_with, p.username))
            .setItems(rows.toTypedArray()) { _, i -> shareDevice(p, devices[i]) }
            .setNeutralButton(R.string.unlink) { _, _ -> unlinkPerson(p) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun shareDevice(p: Person, d: Contact) {
        // current is null when this device is not shared with the person yet; the editor then
        // starts from all rights.
        val current = p.iShare[d.id]
        val (editor, read) = permsEditor(
            getString(R.string.share_device_hint, p.username), current ?: Perms.ALL)
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.share_device_title, d.name, p.username))
            .setView(column(editor))
            .setPositiveButton(R.string.share_save) { _, _ ->
                saveShare(p, d, read())
            }
            .setNegativeButton(R.string.cancel, null)
        // Stop sharing is offered only for a device that is already shared.
        if (current != null) dialog.setNeutralButton(R.string.share_stop) { _, _ ->
            saveShare(p, d, null)
        }
        dialog.show()
    }

    /** `perms` op `null` stopt het delen. */
    private fun saveShare(p: Person, d: Contact, perms: Perms?) {
        // When stopping, share is false and no perms key is sent; otherwise share is true and the
        // chosen perms go with it.
        val body = JSONObject().put("share", perms != null)
        if (perms != null) body.put("perms", perms.toJson())
        Api.call(requireContext(), "PUT", "/api/me/people/${p.id}/share/${d.id}", body) { resp ->
            if (!isAdded) return@call
            toast(if (resp.ok) getString(R.string.saved) else resp.message)
            load()
        }
    }

    private fun unlinkPerson(p: Person) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.unlink_title, p.username))
            .setMessage(R.string.unlink_person_msg)
            .setPositiveButton(R.string.unlink) { _, _ ->
                Api.call(requireContext(), "DELETE", "/api/me/people/${p.id}") { resp ->
                    if (!isAdded) return@call
                    toast(if (resp.ok) getString(R.string.unlinked) else resp.message)
                    load()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Vier vinkjes onder een kop; de teruggegeven functie leest de keuzes uit. */
    private fun permsEditor(title: String, initial: Perms): Pair<View, () -> Perms> {
        // Builds four checkboxes in the order alarm, messages, voice, location under a bold
        // header, each starting from the matching field of initial.
        val ctx = requireContext()
        fun box(text: String, on: Boolean) = CheckBox(ctx).apply {
            this.text = text
            isChecked = on
        }
        val alarm = box(getString(R.string.perm_send_alarm), initial.alarm)
        val messages = box(getString(R.string.perm_send_messages), initial.message)
        val voice = box(getString(R.string.perm_walkie), initial.voice)
        val location = box(getString(R.string.perm_see_location), initial.location)

        val header = TextView(ctx).apply {
            text = title
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 16, 0, 4)
        }
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            listOf(header, alarm, messages, voice, location).forEach(::addView)
        }
        // The returned function reads the boxes when it is invoked, not now. Callers call it
        // inside the button handler to get the final choices.
        return container to {
            Perms(alarm.isChecked, messages.isChecked, voice.isChecked, location.isChecked)
        }
    }

    /** Verticale kolom met de marge van een dialoog. */
    private fun column(vararg views: View): LinearLayout {
        // 24 dp of side padding, half of that on top and none at the bottom.
        val pad = (24 * resources.displayMetrics.density).toInt()
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            views.forEach(::addView)
        }
    }

    /** Lange toast, alleen als er nog een context is. */
    private fun toast(text: String) =
        context?.let { Toast.makeText(it, text, Toast.LENGTH_LONG).show() } ?: Unit

    companion object {
        /** Leest de lijst met koppelingen; de locatie van het apparaat komt er los bij. */
        fun parse(json: String): List<Pair<Contact, JSONObject?>> {
            // Unreadable text gives an empty list. Each entry must carry a device object with an
            // id, because those are read with get calls. Every other field falls back to its opt
            // default, an empty string or false.
            val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val dev = o.getJSONObject("device")
                val contact = Contact(
                    id = dev.getString("id"),
                    name = dev.optString("name"),
                    lastSeen = dev.optString("lastSeen"),
                    theyAllowMe = Perms.from(o.optJSONObject("theyAllowMe")),
                    iAllowThem = Perms.from(o.optJSONObject("iAllowThem")),
                    bleCode = o.optString("bleCode"),
                    battery = battery(dev.optJSONObject("battery")),
                    own = o.optBoolean("own"),
                    self = o.optBoolean("self"),
                    primary = o.optBoolean("primary"),
                    owner = o.optString("owner"),
                    ownerId = o.optString("ownerId"),
                    model = dev.optString("model"),
                )
                // The device's location object, which may be null, is paired with the contact for
                // callers that need it; render drops it.
                contact to dev.optJSONObject("location")
            }
        }

        /** Batterijstand met icoon, of "" als onbekend. */
        fun battery(b: JSONObject?): String {
            // No battery object, or a missing or negative level, gives an empty string, which card
            // then leaves out.
            if (b == null) return ""
            val level = b.optInt("level", -1)
            if (level < 0) return ""
            // Charging wins over a low level. Level 10 while charging shows the charging icon,
            // level 10 otherwise shows the low icon, and 15 still counts as low.
            val icon = when {
                b.optBoolean("charging") -> "⚡"
                level <= 15 -> "🪫"
                else -> "🔋"
            }
            return "$icon $level%"
        }

        /** Hoe lang geleden, in mensentaal. */
        fun ago(ctx: Context, iso: String): String {
            // An unparsable timestamp gives the unknown text instead of throwing.
            val minutes = runCatching {
                Duration.between(Instant.parse(iso), Instant.now()).toMinutes()
            }.getOrNull() ?: return ctx.getString(R.string.ago_unknown)
            // Uses whole minutes with integer division. 1 minute reads as now, 45 gives 45 minutes
            // and 90 gives 1 hour. From 2880 minutes (48 hours) on it counts days, so 3000 minutes
            // gives 2 days. A time in the future gives a negative count and so reads as now.
            return when {
                minutes < 2 -> ctx.getString(R.string.ago_now)
                minutes < 60 -> ctx.getString(R.string.ago_min, minutes.toInt())
                minutes < 60 * 48 -> ctx.getString(R.string.ago_hours, (minutes / 60).toInt())
                else -> ctx.getString(R.string.ago_days, (minutes / 60 / 24).toInt())
            }
        }
    }
}
