package nl.lorritec

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.security.SecureRandom
import java.util.UUID

/**
 * Wraps the private "vmt" preferences file. Every setter uses apply(), so the disk write is
 * asynchronous, but later reads in this process already see the new value.
 */
class Prefs(val ctx: Context) {
  private val sp: SharedPreferences = ctx.getSharedPreferences("vmt", Context.MODE_PRIVATE)

  // de ingestelde apparaatnaam (Instellingen → Apparaatnaam), anders de modelnaam
  private val defaultName: String = run {
    val n = Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
    // The system device name can be null or blank, and then the model name is used.
    if (n.isNullOrBlank()) Build.MODEL else n
  }

  /**
   * An empty string means no server is set, and Registrar refuses to run. Reading the old address,
   * trailing slashes ignored, rewrites it to DEFAULT_SERVER and returns that.
   */
  var serverUrl: String
    get() { val v = sp.getString("server_url", "") ?: ""
            // verhuist automatisch van het oude adres naar het nieuwe domein
            return if (v.trimEnd('/') == OLD_SERVER) { sp.edit().putString("server_url", DEFAULT_SERVER).apply(); DEFAULT_SERVER } else v }
    set(v) { sp.edit().putString("server_url", v).apply() }

  var username: String
    get() = sp.getString("username", "") ?: ""
    set(v) { sp.edit().putString("username", v).apply() }
  var registered: Boolean
    get() = sp.getBoolean("registered", false)
    set(v) { sp.edit().putBoolean("registered", v).apply() }
  var contactsCache: String
    get() = sp.getString("contacts_cache", "") ?: ""
    set(v) { sp.edit().putString("contacts_cache", v).apply() }

  /**
   * Only the registration, cache and BLE flag are cleared. Server, username, onboarding and the
   * device id and key stay, so a new login reuses the same device identity.
   */
  fun logout() = sp.edit().remove("registered").remove("contacts_cache").remove("ble_enabled").apply()

  fun migrateLegacySecret() {
    // A stored legacy secret counts as an existing registration. It is removed and "registered" is
    // set. Without that key this does nothing.
    if (sp.contains("secret")) sp.edit().remove("secret").putBoolean("registered", true).apply()
  }

  var onboarded: Boolean
    get() = sp.getBoolean("onboarded", false)
    set(v) { sp.edit().putBoolean("onboarded", v).apply() }
  var onboardingStep: Int
    get() = sp.getInt("onboarding_step", 0)
    set(v) { sp.edit().putInt("onboarding_step", v).apply() }

  // offline meldnetwerk via Bluetooth-scan
  var bleEnabled: Boolean
    get() = sp.getBoolean("ble_enabled", false)
    set(v) { sp.edit().putBoolean("ble_enabled", v).apply() }
  var heartbeatLocation: Boolean
    get() = sp.getBoolean("heartbeat_location", true)
    set(v) { sp.edit().putBoolean("heartbeat_location", v).apply() }
  var helpNetwork: Boolean
    get() = sp.getBoolean("help_network", false)
    set(v) { sp.edit().putBoolean("help_network", v).apply() }
  var sightingLog: String
    get() = sp.getString("sighting_log", "{}") ?: "{}"
    set(v) { sp.edit().putString("sighting_log", v).apply() }
  var listenClap: Boolean
    get() = sp.getBoolean("listen_clap", false)
    set(v) { sp.edit().putBoolean("listen_clap", v).apply() }
  // versiecode van de geblokkeerde update
  var updateBlockedVersion: Long
    get() = sp.getLong("update_blocked_version", 0L)
    set(v) { sp.edit().putLong("update_blocked_version", v).apply() }
  // versiecode van de update die nog openstaat
  var pendingUpdateVersion: Long
    get() = sp.getLong("pending_update_version", 0L)
    set(v) { sp.edit().putLong("pending_update_version", v).apply() }
  // tijdstip van de blokkade
  var updateBlockedAt: Long
    get() = sp.getLong("update_blocked_at", 0L)
    set(v) { sp.edit().putLong("update_blocked_at", v).apply() }

  // geluid bij een alarm (standaard "siren")
  var alarmSound: String
    get() = sp.getString("alarm_sound", "siren") ?: "siren"
    set(v) { sp.edit().putString("alarm_sound", v).apply() }
  // geluid bij een belletje (standaard "dingdong")
  var chimeSound: String
    get() = sp.getString("chime_sound", "dingdong") ?: "dingdong"
    set(v) { sp.edit().putString("chime_sound", v).apply() }
  // locatie bij een alarm (standaard aan)
  var locationOnAlarm: Boolean
    get() = sp.getBoolean("location_on_alarm", true)
    set(v) { sp.edit().putBoolean("location_on_alarm", v).apply() }
  // melding praten met volume op maximaal
  var voiceMaxVolume: Boolean
    get() = sp.getBoolean("voice_max", false)
    set(v) { sp.edit().putBoolean("voice_max", v).apply() }
  // melding praten ook bij de telefoon op stil/trillen (standaard uit: respecteer de stand)
  var voiceThroughSilent: Boolean
    get() = sp.getBoolean("voice_silent", false)
    set(v) { sp.edit().putBoolean("voice_silent", v).apply() }
  // app vergrendelen met biometrie (standaard uit)
  var appLock: Boolean
    get() = sp.getBoolean("app_lock", false)
    set(v) { sp.edit().putBoolean("app_lock", v).apply() }

  // stabiele geheime sleutel van dit apparaat (eenmalig willekeurig aangemaakt)
  val deviceKey: String
    get() = sp.getString("device_key", null) ?: run {
      // 32 random bytes become 64 lowercase hex characters. The key is created on the first read
      // only, and later reads return the stored value.
      val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
      bytes.joinToString("") { "%02x".format(it) }.also { sp.edit().putString("device_key", it).apply() }
    }

  // vaste, willekeurige id voor dit apparaat
  val deviceId: String
    get() = sp.getString("device_id", null) ?: run {
      // Created once on first read and stored, so the id stays the same until the preferences are
      // cleared.
      UUID.randomUUID().toString()
        .also { sp.edit().putString("device_id", it).apply() }
    }

  /**
   * The fallback is not stored, so the name follows the system device name until one is set
   * explicitly.
   */
  var deviceName: String
    get() = sp.getString("device_name", null) ?: defaultName
    set(v) { sp.edit().putString("device_name", v).apply() }

  companion object {
    const val DEFAULT_SERVER = "https://server.example"
    private const val OLD_SERVER = "https://203-0-113-10.sslip.io"
  }
}
