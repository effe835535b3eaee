/*
 * Covers the map tab, the status heartbeat and the offline help network against the stub server.
 * friend() creates another account and has this phone accept its invite with every permission,
 * which links the two phones. The map test checks markers, snippets, centering on the user and the
 * locate pushes sent by refresh and by live mode. The heartbeat test runs HeartbeatWorker directly
 * with and without location. The help-network test hands built BLE scan results to the scan's
 * PendingIntent and checks what the server records and what the phone logs.
 */
package nl.lorritec

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import nl.lorritec.stubs.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {
    /**
     * Permission set used both to create and to accept invites: alarm, message, voice and location
     * are all true.
     */
    private val all = JSONObject().put("alarm", true).put("message", true).put("voice", true).put("location", true)

    private fun feedLocation(lat: Double, lon: Double) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app().getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Another person who shares a phone with this one; accepting their invite from this phone. */
    private fun friend(name: String): OtherPhone {
        val user = Stub.unique(name).also { Stub.server.addUser(it, "secret123") }
        val phone = OtherPhone(user, "secret123", "$name phone")
        // The friend creates an invite; the response body, the pair's second element, holds the
        // code this phone accepts.
        val code = JSONObject(phone.call("POST", "/api/me/invite", JSONObject().put("allow", all)).second).getString("code")
        var done = false
        // The accept answer arrives in a callback, and done turns true only when that answer is
        // ok.
        Api.call(app(), "POST", "/api/me/invite/$code/accept", JSONObject().put("allow", all)) { done = it.ok }
        waitFor("linked") { done }
        return phone
    }

    /**
     * Only Marker overlays are counted; any other overlay on the map is ignored.
     */
    private fun markers(map: MapView) = map.overlays.filterIsInstance<Marker>()

    @Test
    fun mapShowsSharersMeAndAsksForFreshPositions() {
        signIn()
        feedLocation(52.0, 5.0)
        val ann = friend("ann")
        val ben = friend("ben")
        // cas never reports a position, which is why the status reads 2 of 3.
        friend("cas")
        ann.call("POST", "/api/me/status", JSONObject().put("battery", JSONObject().put("level", 80))
            .put("location", JSONObject().put("lat", 52.1).put("lon", 5.1).put("accuracy", 10).put("time", Instant.now().toString())))
        // ben's fix is an hour old, so its snippet starts with Last seen 1 h ago.
        ben.call("POST", "/api/me/status", JSONObject().put("location", JSONObject().put("lat", 51.9).put("lon", 4.9)
            .put("accuracy", 30).put("time", Instant.now().minusSeconds(3600).toString())))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.select(R.id.nav_map)
        idle()
        val map = a.findViewById<MapView>(R.id.map)
        val status = a.findViewById<TextView>(R.id.status)
        // Three markers means You plus ann and ben; cas counts toward the total but has no marker.
        waitFor("markers") { markers(map).size == 3 && status.text == "2 of 3 on the map" }
        val byTitle = markers(map).associateBy { it.title }
        assertEquals(52.0, byTitle.getValue("You").position.latitude, 1e-6)
        assertTrue(byTitle.getValue("ann phone").snippet.startsWith("just now · ±10 m"))
        assertTrue(byTitle.getValue("ben phone").snippet.startsWith("Last seen 1 h ago · ±30 m"))

        // Tapping me recenters on this phone's own fix. The main looper is advanced one second
        // before the zoom and center are read.
        a.findViewById<android.view.View>(R.id.me).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(16.0, map.zoomLevelDouble, 0.01)
        assertEquals(52.0, map.mapCenter.latitude, 0.01)

        a.findViewById<android.view.View>(R.id.refresh).performClick()
        idle()
        assertTrue(status.text.startsWith("Asked "))
        val toAnn = mutableListOf<Map<String, String>>()
        // Pushes are accumulated across polls until one arrives; that one must be a locate
        // command.
        waitFor("locate pushed") { toAnn += ann.pushes(); toAnn.isNotEmpty() }
        assertEquals(listOf("locate"), toAnn.map { it["cmd"] })
        a.findViewById<MaterialSwitch>(R.id.live).isChecked = true
        // Advancing just past 30 s allows exactly one periodic ask; a second one would need 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // Refresh, live on (at once), and 30 s later.
        val toBen = mutableListOf<Map<String, String>>()
        waitFor("three asks") { toBen += ben.pushes(); toBen.size >= 3 }
        // After three asks, a 300 ms pause gives any extra push time to arrive, and the total must
        // still be exactly 3.
        Thread.sleep(300)
        assertEquals(3, toBen.size + ben.pushes().size)
    }

    @Test
    fun heartbeatReportsBatteryOnResumeAndEveryHalfHourWithLocation() {
        signIn()
        // Sticky battery state of level 45 on scale 50 must reach the server as 90, with a
        // non-zero plug value read as charging.
        app().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 1))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val me = { Stub.server.device(prefs().deviceId)!! }
        waitFor("status") { me().battery?.optInt("level") == 90 }
        assertTrue(me().battery!!.getBoolean("charging"))
        // Starting the activity enqueues unique periodic work with a 30-minute interval.
        val work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("status-heartbeat").get().single()
        assertEquals(Duration.ofMinutes(30).toMillis(), work.periodicityInfo!!.repeatIntervalMillis)

        feedLocation(50.85, 4.35)
        // The worker runs on its own executor, outside WorkManager's schedule, so one heartbeat's
        // effect can be checked.
        val result = TestWorkerBuilder.from(app(), HeartbeatWorker::class.java, java.util.concurrent.Executors.newSingleThreadExecutor())
            .build().startWork().get()
        assertEquals(androidx.work.ListenableWorker.Result.success(), result)
        assertEquals(4.35, me().location!!.getDouble("lon"), 1e-6)
        // With heartbeatLocation off, the new fix is not sent, so the server keeps longitude 4.35.
        prefs().heartbeatLocation = false
        feedLocation(48.0, 2.0)
        TestWorkerBuilder.from(app(), HeartbeatWorker::class.java, java.util.concurrent.Executors.newSingleThreadExecutor())
            .build().startWork().get()
        assertEquals(4.35, me().location!!.getDouble("lon"), 1e-6)
    }

    private fun beacon(eid: ByteArray): ScanResult {
        // The UUID is written low half first in little-endian order, so its 16 bytes appear
        // reversed relative to the UUID's string form. The last field's length byte counts three
        // fixed bytes plus the eid.
        val uuid = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putLong(BleBeaconService.SERVICE_UUID.leastSignificantBits).putLong(BleBeaconService.SERVICE_UUID.mostSignificantBits).array()
        val bytes = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((3 + eid.size).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + eid
        // The device address ends in the eid's first byte, so beacons whose first bytes differ
        // come from different devices.
        val device = app().getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("AA:BB:CC:DD:EE:%02X".format(eid[0]))
        return ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, SystemClock.elapsedRealtimeNanos())
    }

    /**
     * The eid is taken for the current 900-second window; e.g. epoch second 1800 is window 2. The
     * hex string is turned into bytes two digits at a time.
     */
    private fun eidOf(key: String) = StubServer.eid(key, Instant.now().epochSecond / 900)
        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** The system hands the scan's results to the PendingIntent that the scan was started with. */
    private fun receive(vararg results: ScanResult) {
        // Exactly one scan may be active, and its only filter must be the beacon service UUID.
        val scan = shadowOf(app().getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner).activeScans.single()
        assertEquals(BleBeaconService.SERVICE_UUID, scan.scanFilters().single().serviceUuid!!.uuid)
        scan.pendingIntent()!!.send(app(), 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(*results)))
        idle()
    }

    @Test
    fun helpNetworkReportsAStrangersBeaconWithThisPhonesLocationOncePerFiveMinutes() {
        signIn()
        feedLocation(52.09, 5.12)
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app().getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        prefs().helpNetwork = true
        OfflineNetwork.apply(app())
        val stranger = Stub.unique("eve").also { Stub.server.addUser(it, "secret123") }
        val lost = OtherPhone(stranger, "secret123", "Lost phone")
        // Alongside the stranger's beacon come this phone's own eid and three arbitrary bytes.
        receive(beacon(eidOf(lost.key)), beacon(OfflineNetwork.eid(app())), beacon(byteArrayOf(1, 2, 3)))
        waitFor("sighting") { Stub.server.device(lost.id)!!.location != null }
        // The lost phone's account sees the sighting in its first link, with source network and
        // this phone's latitude.
        val seen = JSONArray(lost.call("GET", "/api/me/links").second).getJSONObject(0).getJSONObject("device").getJSONObject("location")
        assertEquals("network", seen.getString("source"))
        assertEquals(52.09, seen.getDouble("lat"), 1e-6)

        feedLocation(40.0, 3.0)
        // A second sighting from a new place soon after the first must leave the server's position
        // at 52.09.
        receive(beacon(eidOf(lost.key)))
        Thread.sleep(500)
        assertEquals(52.09, Stub.server.device(lost.id)!!.location!!.getDouble("lat"), 1e-6)
        // The sighting log is keyed by the eid in lowercase hex, e.g. bytes 0x0A 0xFF give 0aff.
        assertTrue(JSONObject(prefs().sightingLog).has(eidOf(lost.key).joinToString("") { "%02x".format(it) }))
    }
}
