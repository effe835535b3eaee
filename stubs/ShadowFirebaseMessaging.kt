/*
 * STAND-IN for the FCM push service on the phone (Google Play services do not run under
 * Robolectric): a Robolectric shadow, named in robolectric.properties, that answers
 * FirebaseMessaging.getToken() with a token for this install. The stand-in server queues each
 * push for that token; FcmStandIn hands them to the app's messaging service.
 */
package nl.lorritec.stubs

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.UUID

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {

    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(installToken(RuntimeEnvironment.getApplication()))

    /** No automatic token sync: it would go to Google's servers. */
    @Implementation
    fun isAutoInitEnabled(): Boolean = false

    companion object {
        /** Made once per install and kept in its own file beside the app's data. */
        fun installToken(ctx: Context): String {
            val sp = ctx.getSharedPreferences("fcm-stand-in", Context.MODE_PRIVATE)
            return sp.getString("token", null) ?: ("fcm-" + UUID.randomUUID()).also { sp.edit().putString("token", it).commit() }
        }
    }
}
