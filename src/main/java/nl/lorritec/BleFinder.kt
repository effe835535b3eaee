/*
 * Scans over BLE for devices advertising the beacon service, connects to them one at a time, reads
 * a 16-byte challenge and writes back the answer derived from the code, then reports the outcome
 * through done. Scan results fill a queue, tryNext connects to the head, and the GATT steps run
 * connect, service discovery, challenge read and answer write. Any failed step disconnects, and
 * the disconnect event closes that connection and moves on to the next device. Every callback
 * re-posts its work to the main-looper handler and first checks finished, which finish sets once
 * before stopping the scan, closing the connection and posting done.
 */
package nl.lorritec

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import kotlin.collections.ArrayDeque

/**
 * Zoekt via BLE naar een baken, beantwoordt diens uitdaging met de code en
 * meldt het resultaat via [done].
 */
class BleFinder(
    context: Context,
    private val code: ByteArray,
    private val done: (ok: Boolean, message: String) -> Unit,
) {
    private val ctx = context.applicationContext
    /**
     * Bluetooth callbacks and the timeout both run on this handler, so queue, seen, gatt and
     * finished are changed one step at a time; finish clears everything still pending on it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null when there is no BluetoothManager or adapter; start then fails at once with bt_turn_on.
     */
    private val adapter: BluetoothAdapter? =
        ctx.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Devices waiting for a connection attempt, in the order they were found.
     */
    private val queue = ArrayDeque<BluetoothDevice>()
    /**
     * Addresses already queued. A device reported many times by the scan is tried at most once per
     * run.
     */
    private val seen = mutableSetOf<String>()
    /**
     * The one connection in progress; null means idle, which lets the next scan result start an
     * attempt.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Late events arriving after success, failure, timeout or cancel see this flag and do nothing.
     */
    private var finished = false

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            main.post {
                if (finished) return@post
                if (seen.add(result.device.address)) {
                    queue.addLast(result.device)
                    // A new device only triggers a connection when nothing is connected; otherwise
                    // it waits until skipCurrent calls tryNext.
                    if (gatt == null) tryNext()
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            main.post {
                finish(false, ctx.getString(R.string.bt_scan_failed, errorCode))
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            main.post {
                if (finished) return@post
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    // Covers both a failed connect and a disconnect requested by a later step, so
                    // every failure path continues with the next queued device.
                    BluetoothProfile.STATE_DISCONNECTED -> skipCurrent()
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            main.post {
                if (finished) return@post
                val ch = g.getService(BleBeaconService.SERVICE_UUID)
                    ?.getCharacteristic(BleBeaconService.CHALLENGE_UUID)
                // A missing challenge characteristic or a read that cannot be started leads to a
                // disconnect, and from there to the next device.
                if (ch == null || !g.readCharacteristic(ch)) g.disconnect()
            }
        }

        // Newer callback that receives the value directly; both variants end in onChallenge.
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            ch: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            main.post { onChallenge(g, value, status) }
        }

        @Deprecated("Android 12 en ouder")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            ch: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // A null value becomes an empty array, which onChallenge rejects because it is not 16
            // bytes long.
            val value = ch.value ?: ByteArray(0)
            main.post { onChallenge(g, value, status) }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            ch: BluetoothGattCharacteristic,
            status: Int,
        ) {
            main.post {
                if (finished) return@post
                // A successful write ends the whole run as a success; a failed write disconnects
                // and tries the next device.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    finish(true, ctx.getString(R.string.alarm_sent_ble))
                } else {
                    g.disconnect()
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // Null when the adapter is missing or switched off.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            finish(false, ctx.getString(R.string.bt_turn_on))
            return
        }
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(BleBeaconService.SERVICE_UUID))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        // Fails with bt_not_found 20 s after start, even if a connection is in progress; finish
        // removes this pending callback when the run ends earlier.
        main.postDelayed({ finish(false, ctx.getString(R.string.bt_not_found)) }, TIMEOUT_MS)
    }

    fun cancel() = finish(false, ctx.getString(R.string.stopped))

    @SuppressLint("MissingPermission")
    private fun tryNext() {
        if (finished) return
        // With an empty queue gatt stays null, so the next scan result starts the next attempt.
        val d = queue.removeFirstOrNull() ?: return
        gatt = d.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /** Sluit de huidige verbinding en probeert het volgende gevonden apparaat. */
    @SuppressLint("MissingPermission")
    private fun skipCurrent() {
        // Clearing gatt before tryNext is needed, because onScanResult only connects while gatt is
        // null.
        gatt?.close()
        gatt = null
        tryNext()
    }

    /**
     * Beantwoordt de gelezen uitdaging (nonce) met het antwoord dat uit de code
     * wordt afgeleid; bij een fout wordt de verbinding verbroken.
     */
    @SuppressLint("MissingPermission")
    private fun onChallenge(g: BluetoothGatt, nonce: ByteArray, status: Int) {
        if (finished) return
        val ch = g.getService(BleBeaconService.SERVICE_UUID)
            ?.getCharacteristic(BleBeaconService.CHAR_UUID)
        // Rejects a failed read, a challenge of any length other than 16 bytes, or a missing
        // response characteristic.
        if (status != BluetoothGatt.GATT_SUCCESS || nonce.size != 16 || ch == null) {
            g.disconnect()
            return
        }
        val resp = BleBeaconService.answer(code, nonce)
        // From API 33 the value is passed to writeCharacteristic; before that it is set on the
        // characteristic first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(ch, resp, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            @Suppress("DEPRECATION")
            run {
                ch.value = resp
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                g.writeCharacteristic(ch)
            }
        }
    }

    private fun finish(ok: Boolean, message: String) {
        // Finish runs once; cancel, the timeout and a late failure after success are ignored.
        if (finished) return
        finished = true
        // Drops the timeout and every posted callback not yet run; done is posted after this line,
        // so it is not removed.
        main.removeCallbacksAndMessages(null)
        // Any exception from stopping the scan is swallowed, so the GATT cleanup and done still
        // run.
        try {
            @SuppressLint("MissingPermission")
            fun stop() = adapter?.bluetoothLeScanner?.stopScan(scanCallback)
            stop()
        } catch (_: Exception) {
        }
        gatt?.run {
            disconnect()
            close()
        }
        gatt = null
        // Posted rather than called, so done always runs on the main thread, after finish returns,
        // exactly once.
        main.post { done(ok, message) }
    }

    companion object {
        private const val TIMEOUT_MS = 20_000L

        /**
         * From API 31 BLE scanning and connecting need the Bluetooth runtime permissions; older
         * releases need fine location instead.
         */
        val PERMISSIONS: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        /**
         * True only when every entry in PERMISSIONS is granted.
         */
        fun hasPermissions(ctx: Context): Boolean = PERMISSIONS.all {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
