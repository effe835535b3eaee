/*
 * STAND-IN for FCM's delivery: takes the pushes that the stand-in server queued for this
 * install's token and hands each to the messaging service that the manifest declares (the
 * MESSAGING_EVENT filter), as a RemoteMessage built from the data map, on a worker thread as
 * the system does.
 */
package nl.lorritec.stubs

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

object FcmStandIn {
    /** Delivers the queued pushes; returns their data maps. */
    fun deliver(server: StubServer): List<Map<String, String>> =
        server.takePushes(ShadowFirebaseMessaging.installToken(RuntimeEnvironment.getApplication())).onEach { hand(it) }

    /** Hands one push's data map to the service. */
    fun hand(data: Map<String, String>) {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).first().serviceInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<FirebaseMessagingService>
        val service = Robolectric.buildService(cls).create().get()
        val bundle = Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }
        Thread { service.onMessageReceived(RemoteMessage(bundle)) }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
