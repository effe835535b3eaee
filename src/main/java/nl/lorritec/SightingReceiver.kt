/*
 * Receives batches of BLE scan results delivered by the system and passes them to
 * `OfflineNetwork.handle` on a background thread, keeping the broadcast alive until that work
 * ends.
 */
package nl.lorritec

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.concurrent.thread

/**
 * Ontvangt BLE-scanresultaten die het besturingssysteem verzamelt en geeft ze
 * op een achtergrondthread door aan het offline netwerk.
 */
class SightingReceiver : BroadcastReceiver() {
  @Suppress("DEPRECATION")
  override fun onReceive(ctx: Context, intent: Intent) {
    // Without the result list it returns before `goAsync`, so the broadcast ends normally.
    val results = intent.getParcelableArrayListExtra<ScanResult>(
      BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT) ?: return
    val pending = goAsync()
    val app = ctx.applicationContext
    thread {
      try {
        OfflineNetwork.handle(app, results)
      } catch (e: Exception) {
        Log.w("SightingReceiver", "melden mislukt", e)
      } finally {
        // Runs even when handling throws, so the pending broadcast is always finished.
        pending.finish()
      }
    }
  }
}
