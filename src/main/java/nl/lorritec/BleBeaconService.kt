/*
 * Runs a foreground service that advertises this phone over Bluetooth LE and lets a contact ring
 * its alarm after proving it knows the phone's code. The advertisement carries the service UUID,
 * with the current OfflineNetwork.eid in the scan response, and the rotate runnable restarts it at
 * each new window so the id changes. A connecting device first reads a random 16-byte challenge,
 * stored under its address, then writes HMAC-SHA256 of that challenge keyed with code, cut to 16
 * bytes. A match rings AlarmService on the main thread. The foreground notification has id 4, the
 * same id that status updates replace through Notifications.updateBle.
 */
package nl.lorritec

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Offline baken: adverteert het wisselende id van [OfflineNetwork.eid] en beantwoordt een
 * BLE-alarm van een contact dat de code van deze telefoon heeft (uitdaging, dan antwoord).
 */
class BleBeaconService : Service() {

    /**
     * Main-thread handler: it runs the rotation and moves a verified alarm onto the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var advertiser: BluetoothLeAdvertiser? = null
    private var server: BluetoothGattServer? = null
    // Uitdaging per verbonden apparaat (adres), alleen geldig voor die verbinding.
    private val challenges = mutableMapOf<String, ByteArray>()

    // Bij elk nieuw venster opnieuw adverteren, zodat het id meewisselt.
    private val rotate = object : Runnable {
        override fun run() {
            advertise()
            // After each advertisement, the next run is scheduled for the start of the next
            // window.
            main.postDelayed(this, OfflineNetwork.msUntilNextWindow())
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        // Both outcomes only change the beacon notification text; a failure includes the system's
        // error code.
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) = status(getString(R.string.ble_active))
        override fun onStartFailure(errorCode: Int) = status(getString(R.string.ble_failed, errorCode))
    }

    private val gattCallback = object : BluetoothGattServerCallback() {
        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice, requestId: Int, offset: Int, ch: BluetoothGattCharacteristic,
        ) {
            // Reads of any other characteristic are refused.
            if (ch.uuid != CHALLENGE_UUID) {
                server?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null); return
            }
            // A fresh challenge for each read replaces any older one for that address, so only the
            // latest read can be answered.
            val challenge = ByteArray(16).also { SecureRandom().nextBytes(it) }
            synchronized(challenges) { challenges[device.address] = challenge }
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, challenge)
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, ch: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            // Een uitdaging geldt voor één poging.
            val challenge = synchronized(challenges) { challenges.remove(device.address) }
            // The challenge was taken out before the characteristic is checked, so any write from
            // that device uses it up. A write with no prior read, to the wrong characteristic or
            // with wrong bytes fails.
            val ok = ch.uuid == CHAR_UUID && challenge != null && value != null &&
                MessageDigest.isEqual(value, answer(code(this@BleBeaconService), challenge))
            // The alarm title is the BLE channel name.
            if (ok) main.post {
                AlarmService.ring(this@BleBeaconService, getString(R.string.ch_ble) to getString(R.string.wants_to_find))
            }
            // A response is sent only when the writer asked for one.
            if (responseNeeded) {
                server?.sendResponse(device, requestId,
                    if (ok) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, 0, null)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notifications.createChannels(this)
        // The connected-device type exists from Android Q; older versions pass 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else 0
        try {
            // Foreground is entered before any check, because a service started as a foreground
            // service must call startForeground even when it stops right away. If that call fails,
            // the service stops and is not restarted.
            ServiceCompat.startForeground(this, 4, Notifications.ble(this, getString(R.string.ble_starting)), type)
        } catch (e: Exception) {
            Log.w(TAG, "kan niet op de voorgrond starten", e)
            stopSelf(); return START_NOT_STICKY
        }
        val prefs = Prefs(this)
        // A disabled beacon or no account stops the service.
        if (!prefs.bleEnabled || !prefs.registered) { stopSelf(); return START_NOT_STICKY }
        // Without permissions the service stays in the foreground, showing that status, and is not
        // recreated if the system kills it.
        if (!hasPermissions(this)) { status(getString(R.string.ble_no_perm)); return START_NOT_STICKY }
        // The server check keeps repeated start commands from opening a second GATT server or
        // starting a second rotation.
        if (server == null && !start()) status(getString(R.string.ble_cannot))
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun start(): Boolean {
        val manager = getSystemService(BluetoothManager::class.java) ?: return false
        // No adapter, or Bluetooth turned off, returns false, which the caller shows as
        // ble_cannot.
        val adapter = manager.adapter?.takeIf { it.isEnabled } ?: return false
        advertiser = adapter.bluetoothLeAdvertiser ?: return false
        // A SecurityException while opening the server counts as having no server.
        server = try { manager.openGattServer(this, gattCallback) } catch (e: SecurityException) { null } ?: return false
        // The challenge characteristic is read-only and the answer characteristic is write-only.
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(CHALLENGE_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ))
        service.addCharacteristic(BluetoothGattCharacteristic(CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        server?.addService(service)
        // The first advertisement runs through the rotation, which then keeps rescheduling itself.
        main.post(rotate)
        return true
    }

    @SuppressLint("MissingPermission")
    private fun advertise() {
        val adv = advertiser ?: return
        // Stopping first ends the earlier advertisement so the new one carries the new id; errors
        // are ignored because nothing may be running yet.
        runCatching { adv.stopAdvertising(advertiseCallback) }
        // Connectable because contacts connect to the GATT server; timeout 0 keeps advertising
        // until it is stopped.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()
        // Beide samen passen niet in de 31 bytes van één advertentie: het id gaat in het scanantwoord.
        val scanResponse = AdvertiseData.Builder()
            .addManufacturerData(OfflineNetwork.MANUFACTURER_ID, OfflineNetwork.eid(this))
            .build()
        try {
            adv.startAdvertising(settings, data, scanResponse, advertiseCallback)
        } catch (e: SecurityException) {
            status(getString(R.string.ble_no_perm))
        }
    }

    private fun status(text: String) = Notifications.updateBle(this, text)

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        // The rotation is removed first, so it cannot start advertising again after the stop.
        main.removeCallbacks(rotate)
        runCatching { advertiser?.stopAdvertising(advertiseCallback) }
        runCatching { server?.close() }
        advertiser = null
        server = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "BleBeaconService"
        val SERVICE_UUID: UUID = UUID.fromString("5e1f0001-7c1a-4d2e-9b6a-6c6f72726974")
        val CHALLENGE_UUID: UUID = UUID.fromString("5e1f0002-7c1a-4d2e-9b6a-6c6f72726974")
        val CHAR_UUID: UUID = UUID.fromString("5e1f0003-7c1a-4d2e-9b6a-6c6f72726974")

        /** Vanaf Android 12 adverteren en verbinden als runtime-rechten, zoals BleFinder voor scannen. */
        val PERMISSIONS: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Below Android 12 the array is empty, and hasPermissions returns true because all
            // over no items is true.
            arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        } else emptyArray()

        fun hasPermissions(ctx: Context): Boolean = PERMISSIONS.all {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

        /**
         * De 16-byte code van deze telefoon, zoals de server die als bleCode aan contacten geeft:
         * HMAC over "ble", met als sleutel de hex SHA-256 van de apparaatsleutel (als [OfflineNetwork.eid]).
         */
        fun code(ctx: Context): ByteArray {
            // Lowercase hex of the 32-byte digest, giving 64 characters; %02x on a negative byte
            // gives its unsigned two digits, so -1 becomes ff.
            val master = MessageDigest.getInstance("SHA-256")
                .digest(Prefs(ctx).deviceKey.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            // The UTF-8 bytes of that hex string are the HMAC key; only the first 16 of the 32
            // result bytes are kept.
            return hmac(master.toByteArray(Charsets.UTF_8), "ble".toByteArray(Charsets.UTF_8)).copyOf(16)
        }

        /** Antwoord op een uitdaging: HMAC van de uitdaging met de code, 16 bytes (past in één schrijfactie). */
        fun answer(code: ByteArray, challenge: ByteArray): ByteArray = hmac(code, challenge).copyOf(16)
    }
}
