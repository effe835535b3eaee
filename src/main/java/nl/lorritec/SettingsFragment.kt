/*
 * Builds the settings screen: it loads saved values from Prefs into the inputs and wires each
 * control to a preference, an account call or a dialog. Actions that need the server first pass
 * through saveServer, which validates the typed URL and stores it; a null result stops them. Three
 * switches (beacon, listening, help network) need runtime permissions and share one permission
 * launcher. Each parks its follow-up action in afterPermission, and the launcher callback runs it
 * once the user answers. The permission checklist is rebuilt on every resume and after every
 * permission answer, and the update check runs on a background thread that posts back to the UI
 * thread.
 */
package nl.lorritec

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray

class SettingsFragment : Fragment(R.layout.fragment_settings) {
    /**
     * All lateinit fields are assigned in onViewCreated. onResume and the click handlers only run
     * after that, so they can read these fields safely.
     */
    private lateinit var serverUrl: TextInputEditText
    private lateinit var username: TextInputEditText
    private lateinit var password: TextInputEditText
    private lateinit var inviteCode: TextInputEditText
    private lateinit var deviceName: TextInputEditText
    private lateinit var regStatus: TextView
    private lateinit var checklist: LinearLayout
    private lateinit var bleSwitch: MaterialSwitch
    private lateinit var accountArea: View
    private lateinit var loginArea: View
    private lateinit var accountStatus: TextView
    /**
     * Created from the fragment's context in onViewCreated. Callbacks that may outlive the
     * fragment build their own Prefs from the application context instead (see logout).
     */
    private lateinit var prefs: Prefs

    // Runs the action that was waiting for the permission answer, whatever it was.
    private var afterPermission: (() -> Unit)? = null
    /**
     * Registered as a field initializer because AndroidX only accepts registerForActivityResult
     * before the fragment is created.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        val pending = afterPermission
        // Cleared before invoking, so a pending action that sets a new afterPermission is not
        // wiped afterwards. Only one action is held: a second request made before the answer
        // replaces the first.
        afterPermission = null
        pending?.invoke()
        // Permissions may have changed, so the checklist rows are redrawn, but only while the
        // fragment is still attached.
        if (isAdded) refreshChecklist()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        prefs = Prefs(ctx)
        serverUrl = view.findViewById(R.id.serverUrl)
        username = view.findViewById(R.id.username)
        password = view.findViewById(R.id.password)
        inviteCode = view.findViewById(R.id.inviteCode)
        deviceName = view.findViewById(R.id.deviceName)
        regStatus = view.findViewById(R.id.regStatus)
        accountArea = view.findViewById(R.id.accountArea)
        loginArea = view.findViewById(R.id.loginArea)
        accountStatus = view.findViewById(R.id.accountStatus)
        checklist = view.findViewById(R.id.checklist)
        bleSwitch = view.findViewById(R.id.bleSwitch)

        // An empty stored URL shows the default, but nothing is saved until saveServer runs.
        serverUrl.setText(prefs.serverUrl.ifEmpty { Prefs.DEFAULT_SERVER })
        username.setText(prefs.username)
        deviceName.setText(prefs.deviceName)

        view.findViewById<View>(R.id.save).setOnClickListener { save() }
        view.findViewById<View>(R.id.signup).setOnClickListener { signup() }
        view.findViewById<View>(R.id.saveName).setOnClickListener { saveName() }
        view.findViewById<View>(R.id.logout).setOnClickListener { confirmLogout() }
        view.findViewById<View>(R.id.security).setOnClickListener {
            AccountAuth.security(requireActivity())
        }
        view.findViewById<View>(R.id.forgot).setOnClickListener {
            // The server URL must be valid and stored before recovery starts. The username is
            // passed trimmed and may be empty.
            if (saveServer() != null) {
                AccountAuth.forgot(requireActivity(), username.text.toString().trim())
            }
        }

        // Google sign-in is only shown when this server has Google enabled.
        val google = view.findViewById<View>(R.id.googleSignIn)
        google.setOnClickListener {
            if (saveServer() == null) return@setOnClickListener
            regStatus.text = getString(R.string.signing_in)
            // askLogoutOthers is handed over so the sign-in flow can offer to sign out the
            // account's other devices.
            AccountAuth.signInWithGoogle(requireActivity(), ::askLogoutOthers) { ok, msg ->
                if (!isAdded) return@signInWithGoogle
                regStatus.text = msg
                // refreshAccount clears regStatus, so the KeepStatus variant is used to keep the
                // result message visible.
                if (ok) refreshAccountKeepStatus()
            }
        }
        // The client id is only fetched once a server is stored; otherwise the button keeps its
        // layout visibility. The answer may arrive after the fragment is gone, hence the isAdded
        // check.
        if (prefs.serverUrl.isNotEmpty()) {
            AccountAuth.googleClientId(requireContext()) { clientId ->
                if (isAdded) google.visibility = if (clientId.isEmpty()) View.GONE else View.VISIBLE
            }
        }
        refreshAccount()

        // Simple switches that write straight to the preferences.
        val voiceMax = view.findViewById<MaterialSwitch>(R.id.voiceMax)
        voiceMax.isChecked = prefs.voiceMaxVolume
        voiceMax.setOnCheckedChangeListener { _, on -> prefs.voiceMaxVolume = on }
        val voiceSilent = view.findViewById<MaterialSwitch>(R.id.voiceSilent)
        voiceSilent.isChecked = prefs.voiceThroughSilent
        voiceSilent.setOnCheckedChangeListener { _, on -> prefs.voiceThroughSilent = on }
        val locAlarm = view.findViewById<MaterialSwitch>(R.id.locationOnAlarm)
        locAlarm.isChecked = prefs.locationOnAlarm
        locAlarm.setOnCheckedChangeListener { _, on -> prefs.locationOnAlarm = on }
        val heartbeatLoc = view.findViewById<MaterialSwitch>(R.id.heartbeatLocation)
        heartbeatLoc.isChecked = prefs.heartbeatLocation
        heartbeatLoc.setOnCheckedChangeListener { _, on -> prefs.heartbeatLocation = on }
        val help = view.findViewById<MaterialSwitch>(R.id.helpNetwork)
        help.isChecked = prefs.helpNetwork
        // The listener receives a CompoundButton, and setHelpNetwork needs the MaterialSwitch so
        // it can flip it back.
        help.setOnCheckedChangeListener { b, on -> setHelpNetwork(b as MaterialSwitch, on) }

        val listen = view.findViewById<MaterialSwitch>(R.id.listenClap)
        listen.isChecked = prefs.listenClap
        // The save lambda decides which preference setListen writes, so the same permission logic
        // can serve other listening switches.
        listen.setOnCheckedChangeListener { b, on ->
            setListen(b as MaterialSwitch, on) { prefs.listenClap = it }
        }

        // App lock: toggling goes through AppLock, which may refuse the change.
        val lockSwitch = view.findViewById<MaterialSwitch>(R.id.lockSwitch)
        lockSwitch.isChecked = prefs.appLock
        lockSwitch.setOnCheckedChangeListener { sw, on ->
            if (on == prefs.appLock) return@setOnCheckedChangeListener
            AppLock.toggle(requireActivity() as AppCompatActivity, on) { applied ->
                if (!applied) {
                    sw.isChecked = prefs.appLock // not applied — revert
                } else {
                    toast(getString(if (on) R.string.lock_on_done else R.string.lock_off_done))
                }
            }
        }

        // The checked state is set before the listener is attached, so loading it does not call
        // setBle. Later code that resets the switch (setBle, logout) does re-enter setBle with
        // false, which only stores false and stops the service again.
        bleSwitch.isChecked = prefs.bleEnabled
        bleSwitch.setOnCheckedChangeListener { _, on -> setBle(on) }

        row(view.findViewById(R.id.language), R.drawable.ic_language,
            getString(R.string.language), getString(R.string.language_current)) { pickLanguage() }
        row(view.findViewById(R.id.guide), R.drawable.ic_info,
            getString(R.string.guide), getString(R.string.guide_sub)) {
            // The "guide" extra is set to true when opening the onboarding screen from here.
            startActivity(Intent(requireContext(), OnboardingActivity::class.java)
                .putExtra("guide", true))
        }
        row(view.findViewById(R.id.share), R.drawable.ic_person_add,
            getString(R.string.share_invite_title), getString(R.string.share_invite_sub)) {
            AppShare.share(requireContext())
        }
        // The subtitle starts as the installed version; showLatestVersion may replace it with the
        // available one.
        row(view.findViewById(R.id.update), R.drawable.ic_refresh,
            getString(R.string.check_update), getString(R.string.version, version())) {
            checkUpdate()
        }
        showLatestVersion()
        row(view.findViewById(R.id.about), R.drawable.ic_info,
            getString(R.string.about), getString(R.string.version, version())) { about() }
        refreshSounds()
    }

    /** Sets up one of the generic preference rows: icon, title, subtitle, action. */
    private fun row(row: View, icon: Int, title: String, subtitle: String, onClick: () -> Unit) {
        row.findViewById<ImageView>(R.id.icon).apply {
            setImageResource(icon)
            setColorFilter(ContextCompat.getColor(requireContext(), R.color.md_on_surface_variant))
        }
        row.findViewById<TextView>(R.id.title).text = title
        row.findViewById<TextView>(R.id.subtitle).text = subtitle
        row.setOnClickListener { onClick() }
    }

    /** Alarm + message sound rows: current choice, tap to pick (with preview). */
    private fun refreshSounds() {
        val root = requireView()
        val ctx = requireContext()
        // The sound is looked up on each call, so after a choice refreshSounds shows the new label
        // and preselects the new id.
        row(root.findViewById(R.id.alarmSound), R.drawable.ic_bell, getString(R.string.alarm_sound),
            Sounds.alarm(ctx).label(ctx)) {
            pickSound(getString(R.string.alarm_sound), Sounds.ALARM, Sounds.alarm(ctx).id) {
                prefs.alarmSound = it
            }
        }
        row(root.findViewById(R.id.chimeSound), R.drawable.ic_chat, getString(R.string.message_sound),
            Sounds.chime(ctx).label(ctx)) {
            pickSound(getString(R.string.message_sound), Sounds.CHIME, Sounds.chime(ctx).id) {
                prefs.chimeSound = it
            }
        }
    }

    /**
     * Shows a single-choice dialog over themes and calls save with the chosen id only when the
     * choose button is pressed.
     */
    private fun pickSound(title: String, themes: List<Sounds.Theme>, current: String, save: (String) -> Unit) {
        // Preselect the current choice; tapping a name previews it right away.
        var selected = themes.indexOfFirst { it.id == current }.coerceAtLeast(0)
        val ctx = requireContext()
        val labels = themes.map { it.label(ctx) }.toTypedArray<CharSequence>()
        MaterialAlertDialogBuilder(ctx)
            .setTitle(title)
            .setSingleChoiceItems(labels, selected) { _, which ->
                selected = which
                // Each tap only previews and moves the selection; nothing is stored until the
                // positive button.
                Sounds.preview(requireContext(), themes[which])
            }
            .setPositiveButton(R.string.choose) { _, _ ->
                save(themes[selected].id)
                // Rebuilds both sound rows so their subtitles show the stored choice.
                refreshSounds()
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener { Sounds.stopPreview() }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Catches permission or setting changes made in the system screens opened by fix() or
        // elsewhere.
        refreshChecklist()
    }

    /**
     * Saves the server URL (and the device name when one is filled in). Returns the
     * URL, or null when it is not a valid https address.
     */
    private fun saveServer(): String? {
        val url = serverUrl.text.toString().trim().trimEnd('/')
        if (!url.startsWith("https://") || url.length < 12) {
            toast(getString(R.string.enter_https))
            return null
        }
        prefs.serverUrl = url
        // A blank name field leaves the stored device name unchanged.
        deviceName.text.toString().trim().takeIf { it.isNotEmpty() }?.let { prefs.deviceName = it }
        return url
    }

    /** Shows either the sign-in form or the "signed in" state. */
    private fun refreshAccount() {
        val signedIn = prefs.registered
        accountArea.visibility = if (signedIn) View.VISIBLE else View.GONE
        loginArea.visibility = if (signedIn) View.GONE else View.VISIBLE
        // The "?" placeholder is shown when no username is stored; the text is set even while the
        // account area is hidden.
        accountStatus.text = getString(R.string.signed_in_as, prefs.username.ifEmpty { "?" })
        // The username field is only refilled when signed out. The password and status are cleared
        // on every call.
        if (!signedIn) username.setText(prefs.username)
        password.setText("")
        regStatus.text = ""
    }

    /** Renames this phone on the account. */
    private fun saveName() {
        // saveServer also writes the typed device name into prefs before Registrar.register runs.
        if (saveServer() == null) return
        regStatus.text = getString(R.string.saving)
        Registrar.register(requireContext()) { ok, msg ->
            if (!isAdded) return@register
            regStatus.text = if (ok) getString(R.string.saved_ok) else msg
            refreshAccountKeepStatus()
        }
    }

    /**
     * Redraws the account area but restores whatever regStatus showed, because refreshAccount
     * blanks it.
     */
    private fun refreshAccountKeepStatus() {
        val msg = regStatus.text
        refreshAccount()
        regStatus.text = msg
    }

    private fun confirmLogout() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.logout_q)
            .setMessage(R.string.logout_msg)
            .setPositiveButton(R.string.logout) { _, _ -> logout() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun logout() {
        // The application context is used because the logout callback may run after this fragment
        // is detached.
        val applicationContext = requireContext().applicationContext
        regStatus.text = getString(R.string.logging_out)
        // Revoke the session on the server, then clear the local account state.
        Api.call(applicationContext, "POST", "/api/me/logout") { _ ->
            applicationContext.stopService(Intent(applicationContext, BleBeaconService::class.java))
            applicationContext.stopService(Intent(applicationContext, ListenService::class.java))
            // A fresh Prefs on the application context is used here instead of the prefs field,
            // which belongs to the fragment.
            Prefs(applicationContext).logout()
            // Re-apply the offline network for the signed-out state.
            OfflineNetwork.apply(applicationContext)
            if (!isAdded) return@call
            // This fires setBle(false) through the switch listener, which stores false and stops
            // the already stopped service.
            bleSwitch.isChecked = false
            refreshAccount()
            regStatus.text = getString(R.string.logged_out)
        }
    }

    /**
     * Each entry of others is read for id, name and lastSeen; optString yields an empty string for
     * a missing key.
     */
    private fun askLogoutOthers(others: JSONArray) {
        // The sign-in callback may arrive after the fragment has left the screen.
        if (!isAdded) return
        // ids, labels and checked are parallel by index. For example, with three devices and boxes
        // 0 and 2 ticked, chosen holds two ids.
        val ids = (0 until others.length()).map { others.getJSONObject(it).optString("id") }
        val labels = (0 until others.length()).map {
            val o = others.getJSONObject(it)
            getString(R.string.other_line, o.optString("name"), ContactsFragment.ago(requireContext(), o.optString("lastSeen")))
        }
        val checked = BooleanArray(ids.size)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.others_title)
            .setMultiChoiceItems(labels.toTypedArray(), checked) { _, i, v -> checked[i] = v }
            .setPositiveButton(R.string.logout_selected) { _, _ ->
                val chosen = ids.filterIndexed { i, _ -> checked[i] }
                // Each logout request is sent without a callback, so the toast counts requests
                // sent, not confirmed logouts.
                chosen.forEach { Api.call(requireContext(), "POST", "/api/me/logout-device/$it") }
                if (chosen.isNotEmpty()) toast(getString(R.string.n_logged_out, chosen.size))
            }
            .setNegativeButton(R.string.keep_all, null)
            .show()
    }

    private fun save() {
        if (saveServer() == null) return
        val user = username.text.toString().trim()
        val pass = password.text.toString()
        // A registered device may submit with empty fields; only an unregistered one needs both.
        if (!prefs.registered && (user.isEmpty() || pass.isEmpty())) {
            toast(getString(R.string.fill_user_pw))
            return
        }
        regStatus.text = getString(R.string.signing_in)
        // This callback is shared by both paths below and only touches views while the fragment is
        // attached.
        val cb = { ok: Boolean, msg: String ->
            if (isAdded) { regStatus.text = msg; if (ok) refreshAccountKeepStatus() }
        }
        // If either field is empty the device is re-registered. For example, when registered with
        // a username typed but no password, this branch runs rather than signIn.
        if (user.isEmpty() || pass.isEmpty()) {
            // No credentials typed — (re)connect the already-registered device.
            Registrar.register(requireContext()) { ok, msg -> cb(ok, msg) }
        } else {
            AccountAuth.signIn(requireActivity(), user, pass, ::askLogoutOthers) { ok, msg -> cb(ok, msg) }
        }
    }

    private fun signup() {
        if (saveServer() == null) return
        val user = username.text.toString().trim()
        val pass = password.text.toString()
        val code = inviteCode.text.toString().trim()
        // Signup needs a username, a password of at least 8 characters and a non-empty invite
        // code.
        if (user.isEmpty() || pass.length < 8 || code.isEmpty()) {
            toast(getString(R.string.fill_signup))
            return
        }
        regStatus.text = getString(R.string.creating_account)
        val ctx = requireContext()
        Registrar.signup(ctx, user, pass, code) { ok, msg ->
            if (!isAdded) return@signup
            if (!ok) { regStatus.text = msg; return@signup }
            // The invite code is cleared only after a successful signup; on failure it stays for
            // another try.
            inviteCode.setText("")
            regStatus.text = getString(R.string.signing_in)
            // Sign in with the new account, then attach the email given at signup.
            val email = requireView().findViewById<TextInputEditText>(R.id.signupEmail).text.toString()
            AccountAuth.signIn(requireActivity(), user, pass, ::askLogoutOthers) { ok2, msg2 ->
                if (!isAdded) return@signIn
                regStatus.text = msg2
                if (ok2) {
                    refreshAccountKeepStatus()
                    AccountAuth.linkEmail(requireActivity(), email)
                }
            }
        }
    }

    private fun refreshChecklist() {
        // All rows are rebuilt from Checks.all on every call, in the order that list returns.
        checklist.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        for (check in Checks.all(requireContext())) {
            // Inflated with attachToRoot false so the layout params come from checklist; the row
            // is then added explicitly.
            val row = inflater.inflate(R.layout.item_check, checklist, false)
            row.findViewById<ImageView>(R.id.icon).apply {
                setImageResource(if (check.ok) R.drawable.ic_check_circle else R.drawable.ic_warning)
                setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        if (check.ok) R.color.ok_green else R.color.warn_amber,
                    ),
                )
            }
            row.findViewById<TextView>(R.id.label).text = check.label
            row.findViewById<TextView>(R.id.why).text = check.why
            val fix = row.findViewById<View>(R.id.fix)
            fix.visibility = if (check.ok) View.GONE else View.VISIBLE
            // The listener is set even on rows that are ok, but there the button is hidden.
            fix.setOnClickListener { fix(check.fix) }
            checklist.addView(row)
        }
    }

    /**
     * A Request fix goes through the shared launcher, whose callback redraws the checklist.
     */
    private fun fix(fix: Checks.Fix) {
        when (fix) {
            is Checks.Fix.Request -> permissionLauncher.launch(fix.permissions)
            is Checks.Fix.Open -> try {
                // If the target intent cannot be started, the app's own details screen in system
                // settings opens instead.
                startActivity(fix.intent)
            } catch (_: Exception) {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${requireContext().packageName}"),
                    ),
                )
            }
        }
    }

    private fun setBle(on: Boolean) {
        val ctx = requireContext()
        // Turning the beacon off is always allowed and needs no permission.
        if (!on) {
            prefs.bleEnabled = false
            ctx.stopService(Intent(ctx, BleBeaconService::class.java))
            return
        }
        // Turning it on requires a registered device; the switch is flipped back otherwise.
        if (!prefs.registered) {
            toast(getString(R.string.register_first))
            bleSwitch.isChecked = false
            return
        }
        // Starts the beacon when the permissions are there; asks for them first otherwise.
        val start = {
            if (BleBeaconService.hasPermissions(ctx)) {
                prefs.bleEnabled = true
                // The beacon is started as a foreground service only once prefs.bleEnabled is
                // true.
                ContextCompat.startForegroundService(ctx, Intent(ctx, BleBeaconService::class.java))
            } else if (isAdded) {
                // Switch back only while the fragment is still added.
                bleSwitch.isChecked = false
            }
        }
        if (BleBeaconService.hasPermissions(ctx)) start()
        else { afterPermission = start; permissionLauncher.launch(BleBeaconService.PERMISSIONS) }
    }

    /**
     * Turns a phone-is-listening switch on or off. On asks for the microphone first
     * when it is missing; the saved value is on only while the microphone is allowed.
     * Off is always honoured.
     */
    private fun setListen(sw: MaterialSwitch, on: Boolean, save: (Boolean) -> Unit) {
        val ctx = requireContext()
        if (on && !prefs.registered) {
            toast(getString(R.string.register_first))
            sw.isChecked = false
            return
        }
        // A lambda, so the permission is read fresh each time rather than once.
        val granted = {
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        // Resetting sw.isChecked here re-enters setListen with off, which saves false and applies
        // ListenService again.
        val decide = { hasMicrophone: Boolean ->
            val effective = on && hasMicrophone
            save(effective)
            if (on && !hasMicrophone && isAdded) sw.isChecked = false
            ListenService.apply(ctx)
        }
        if (on && !granted()) {
            afterPermission = { decide(granted()) }
            permissionLauncher.launch(arrayOf(android.Manifest.permission.RECORD_AUDIO))
        } else {
            // Off passes true, so effective is false and false is saved. On with the microphone
            // allowed saves true.
            decide(!on || granted())
        }
    }

    /**
     * Turns the help-network switch on or off, asking for its permissions first when
     * they are missing.
     */
    private fun setHelpNetwork(sw: MaterialSwitch, on: Boolean) {
        // Unlike setBle and setListen, there is no sign-in check here.
        val ctx = requireContext()
        val decide = {
            prefs.helpNetwork = on && OfflineNetwork.hasPermissions(ctx)
            if (on && !prefs.helpNetwork && isAdded) sw.isChecked = false
            OfflineNetwork.apply(ctx)
        }
        if (on && !OfflineNetwork.hasPermissions(ctx)) {
            afterPermission = decide
            permissionLauncher.launch(OfflineNetwork.PERMISSIONS)
        } else {
            decide()
        }
    }

    private fun version(): String =
        runCatching {
            // runCatching turns a lookup failure into null, and a null versionName also ends up as
            // "?".
            requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName
        }.getOrNull() ?: "?"

    private fun about() {
        val ctx = requireContext()
        // 24 dp converted to pixels; at a density of 2.0 this is 48 px. The bottom padding is
        // zero.
        val pad = (ctx.resources.displayMetrics.density * 24).toInt()
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
        }
        ImageView(ctx).apply {
            setImageResource(R.drawable.logo)
        }.also {
            // The logo is 72 dp square, for example 144 px at a density of 2.0.
            val size = (72 * it.resources.displayMetrics.density).toInt()
            box.addView(it, LinearLayout.LayoutParams(size, size))
        }
        box.addView(TextView(ctx).apply {
            text = getString(R.string.app_name)
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_HeadlineSmall)
            setPadding(0, pad / 2, 0, 0)
        })
        box.addView(TextView(ctx).apply {
            text = buildString {
                append(getString(R.string.version, version())).append("\n\n")
                append(getString(R.string.about_text)).append("\n\n")
                append(getString(R.string.about_device, prefs.deviceName)).append('\n')
                // An empty server URL is shown as the "not set" text.
                append(getString(R.string.about_server, prefs.serverUrl.ifEmpty { getString(R.string.not_set) })).append('\n')
                append(getString(R.string.about_maps))
            }
            setPadding(0, pad / 3, 0, 0)
        })
        MaterialAlertDialogBuilder(ctx)
            .setView(box)
            .setPositiveButton(R.string.close, null)
            .show()
    }

    /** Language picker over the supported languages. */
    private fun pickLanguage() {
        // Lang.SUPPORTED holds (tag, label) pairs; tags and labels share the same index order.
        val tags = Lang.SUPPORTED.map { it.first }
        // An unknown current tag gives -1, which is coerced to the first language.
        val current = tags.indexOf(Lang.current(requireContext())).coerceAtLeast(0)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.language)
            .setSingleChoiceItems(Lang.SUPPORTED.map { it.second }.toTypedArray(), current) { dialog, which ->
                dialog.dismiss()
                Lang.set(tags[which])
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Asks for the newest release and, when it is newer than what is installed, shows
     * its version under the update row. A no-op when signed out. Runs off the UI thread.
     */
    private fun showLatestVersion() {
        if (!prefs.registered) return
        val ctx = requireContext().applicationContext
        Thread {
            // The destructuring line ends the thread quietly when Updater.latest returns null.
            val (code, name) = Updater.latest(ctx) ?: return@Thread
            // Only a release code strictly above the installed one updates the row; an equal or
            // lower code leaves it unchanged.
            if (code <= Updater.currentVersion(ctx)) return@Thread
            // activity is null once the fragment is detached, and isAdded is checked again on the
            // UI thread before views are touched.
            activity?.runOnUiThread {
                if (isAdded) view?.findViewById<View>(R.id.update)
                    ?.findViewById<TextView>(R.id.subtitle)
                    ?.text = getString(R.string.update_available, name)
            }
        }.start()
    }

    /** Checks for an update and installs it; needs sign-in. */
    private fun checkUpdate() {
        if (!prefs.registered) {
            toast(getString(R.string.update_sign_in))
            return
        }
        toast(getString(R.string.update_checking))
        val ctx = requireContext().applicationContext
        Thread {
            // Exceptions are turned into a Failed result so the UI always gets exactly one outcome
            // to show.
            val result = try {
                Updater.checkAndInstall(ctx, true)
            } catch (e: Exception) {
                Updater.Check.Failed(e.message.orEmpty())
            }
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                when (result) {
                    // Both outcomes show the same "no update" message with the installed version.
                    Updater.Check.UpToDate, Updater.Check.Skipped ->
                        toast(getString(R.string.update_none, version()))
                    is Updater.Check.Installing ->
                        toast(getString(R.string.update_installing, result.name))
                    is Updater.Check.NeedsPermission -> {
                        toast(getString(R.string.update_allow_install))
                        // Opens the install-unknown-apps setting for this package so the user can
                        // allow the install.
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${requireContext().packageName}"),
                            ),
                        )
                    }
                    is Updater.Check.Failed ->
                        toast(getString(R.string.update_check_failed, result.message))
                }
            }
        }.start()
    }

    private fun toast(text: String) {
        // context is null after detach, so late callbacks drop the toast instead of throwing like
        // requireContext would.
        context?.let { Toast.makeText(it, text, Toast.LENGTH_LONG).show() }
    }
}
