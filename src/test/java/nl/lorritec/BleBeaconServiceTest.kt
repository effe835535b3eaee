/*
 * Tests the Bluetooth beacon through which a linked phone can ring this one. The test carries the
 * GATT traffic between BleFinder and the beacon's GATT server by hand. Two Robolectric shadows
 * record what the framework does: RecordingGattServer keeps the status of each response, and
 * RecordingAdvertiser keeps the data of the advertisement set that started. beacon() grants
 * permissions, turns on the adapter and the setting, and starts the foreground service. find()
 * then feeds a scan result, the challenge read and the code write through to the finder. The tests
 * check the rotating advertised id and whether a code rings the alarm.
 */
package nl.lorritec

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.PeriodicAdvertisingParameters
import android.bluetooth.le.ScanResult
import android.os.Looper
import androidx.core.content.ContextCompat
import nl.lorritec.stubs.HostApplication.Companion.runStartedServices
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import java.time.Duration

/** Robolectric's GATT server shadow, also keeping the status of each response. */
@Implements(BluetoothGattServer::class)
class RecordingGattServer : ShadowBluetoothGattServer() {
    /**
     * Appended in call order; find() reads the last entry to decide how the finder's write turns
     * out.
     */
    val statuses = mutableListOf<Int>()

    @Implementation
    override fun sendResponse(device: android.bluetooth.BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?): Boolean {
        // The status is kept before the parent shadow handles the response, so responses of every
        // status are recorded.
        statuses += status
        return super.sendResponse(device, requestId, status, offset, value)
    }
}

/** Robolectric's advertiser shadow, also keeping what each advertisement that really started carries. */
@Implements(BluetoothLeAdvertiser::class)
class RecordingAdvertiser : ShadowBluetoothLeAdvertiser() {
    /** The advertisement and its scan response. */
    var started: Pair<AdvertiseData?, AdvertiseData?>? = null

    /**
     * Runs after Robolectric's own startAdvertisingSet and keeps the data and scan response of the
     * latest start, replacing any earlier pair.
     */
    @Filter(order = Filter.Order.AFTER)
    protected fun startAdvertisingSet(parameters: AdvertisingSetParameters, advertiseData: AdvertiseData?, scanResponse: AdvertiseData?,
        periodicParameters: PeriodicAdvertisingParameters?, periodicData: AdvertiseData?, duration: Int, maxEvents: Int, callback: AdvertisingSetCallback) {
        started = advertiseData to scanResponse
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGattServer::class, RecordingAdvertiser::class])
class BleBeaconServiceTest {
    private val adapter get() = app().getSystemService(BluetoothManager::class.java).adapter

    /** This phone's beacon, switched on as Settings does. */
    private fun beacon(): BleBeaconService {
        // Grants the beacon's permissions plus BLUETOOTH_SCAN, which the finder in find() scans
        // with, since both sides run in this one app.
        shadowOf(app()).grantPermissions(*BleBeaconService.PERMISSIONS, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        prefs().bleEnabled = true
        ContextCompat.startForegroundService(app(), android.content.Intent(app(), BleBeaconService::class.java))
        // The one service started here is the beacon under test.
        return runStartedServices().single() as BleBeaconService
    }

    /**
     * Runs BleFinder with [code] against the beacon, the test standing in for the radio between
     * them: the finder's GATT reads and writes reach the beacon's GATT server callback.
     */
    private fun find(service: BleBeaconService, code: ByteArray): Pair<Boolean, String> {
        // The GATT server is a private field, so it is read by reflection; the test can then call
        // its callback as the remote finder would.
        val server = BleBeaconService::class.java.getDeclaredField("server").apply { isAccessible = true }.get(service) as BluetoothGattServer
        val recorder = Shadow.extract<RecordingGattServer>(server)
        val beaconSide = server.getService(BleBeaconService.SERVICE_UUID)
        val finderPhone = adapter.getRemoteDevice("F1:00:00:00:00:01")
        var result: Pair<Boolean, String>? = null
        // The callback stores the finder's outcome; result stays null until the finder reports.
        BleFinder(app(), code) { ok, msg -> result = ok to msg }.start()
        val beaconDevice = adapter.getRemoteDevice("BE:AC:00:00:00:01")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // A single scan result for the beacon device makes the finder open a GATT connection to
        // it, which is read back on the next line.
        scanner.scanCallbacks.single().onScanResult(1, ScanResult(beaconDevice, null, -50, 0))
        idle()
        val gatt = shadowOf(beaconDevice).bluetoothGatts.single()
        val read = BluetoothGattCharacteristic(BleBeaconService.CHALLENGE_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
        // A write of the code into this characteristic is passed on to the beacon's write
        // callback. The finder's write result then follows the beacon's answer: 0 when the beacon
        // replied GATT_SUCCESS, and 257 otherwise.
        val write = object : BluetoothGattCharacteristic(BleBeaconService.CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            override fun setValue(value: ByteArray?): Boolean {
                recorder.gattServerCallback.onCharacteristicWriteRequest(finderPhone, 2,
                    beaconSide.getCharacteristic(BleBeaconService.CHAR_UUID), false, true, 0, value)
                shadowOf(gatt).setWriteCharacteristicResult(if (recorder.statuses.last() == BluetoothGatt.GATT_SUCCESS) 0 else 257)
                return super.setValue(value)
            }
        }
        // The challenge the beacon hands out for this connection.
        recorder.gattServerCallback.onCharacteristicReadRequest(finderPhone, 1, 0, beaconSide.getCharacteristic(BleBeaconService.CHALLENGE_UUID))
        // The finder's read returns exactly the bytes the beacon sent back for that request.
        read.value = recorder.responses.last()
        // The finder discovers a copy of the service made of these two test characteristics, not
        // the server's own objects.
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(BleBeaconService.SERVICE_UUID, 0).apply {
            addCharacteristic(read); addCharacteristic(write)
        })
        // Reporting the connection sets the finder working on it, and idle() runs what it posts.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
        // If the finder has not reported yet, 21 seconds of clock time let it reach its own end,
        // as in the wrong-code test.
        if (result == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        return result!!
    }

    @Test
    fun beaconAdvertisesItsRotatingIdAndTheRightCodeRingsIt() {
        val user = signIn()
        val service = beacon()
        // Notification 4 is the beacon's foreground notification.
        val notification = shadowOf(app().getSystemService(NotificationManager::class.java)).getNotification(4)
        assertEquals(app().getString(R.string.ble_active), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val advertiser = Shadow.extract<RecordingAdvertiser>(adapter.bluetoothLeAdvertiser)
        val (data, response) = advertiser.started!!
        assertEquals(listOf(BleBeaconService.SERVICE_UUID), data!!.serviceUuids.map { it.uuid })
        // The advertisement carries only the service UUID; the scan response carries
        // OfflineNetwork.eid under the manufacturer id.
        assertArrayEquals(OfflineNetwork.eid(app()), response!!.manufacturerSpecificData[OfflineNetwork.MANUFACTURER_ID])
        // At the next window it advertises anew, with the id of that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OfflineNetwork.msUntilNextWindow() + 1000))
        // A different scan response object shows that advertising restarted for the new window;
        // the clock moved one second past the window's edge.
        assertNotSame(response, advertiser.started!!.second)

        // The code the server gives a contact allowed to ring this phone.
        val links = JSONArray(OtherPhone(user, "secret123").call("GET", "/api/me/links").second)
        // From the other account's list, picks the link whose device is this phone; its bleCode is
        // a hex string.
        val bleCode = (0 until links.length()).map { links.getJSONObject(it) }
            .first { it.getJSONObject("device").getString("id") == prefs().deviceId }.getString("bleCode")
        // Each two hex digits become one byte, so "0a1f" gives the bytes 10 and 31.
        val code = bleCode.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertEquals(true to "alarm sent over Bluetooth", find(service, code))
        idle()
        // The right code starts AlarmService on the beacon's phone.
        assertEquals(AlarmService::class.java.name, shadowOf(app()).nextStartedService.component?.className)
        Alarm.stop(app())
    }

    @Test
    fun aWrongCodeDoesNotRingAndTheFinderGivesUp() {
        signIn()
        val service = beacon()
        // Sixteen bytes of 7 match no code. The beacon refuses the write, the finder reports
        // failure and no service is started.
        assertEquals(false to "Phone not found nearby", find(service, ByteArray(16) { 7 }))
        assertEquals(null, shadowOf(app()).nextStartedService)
    }
}
