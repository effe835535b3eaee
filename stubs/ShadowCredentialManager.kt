/*
 * STAND-IN for Google's sign-in on the phone (Google accounts and Play services do not run under
 * Robolectric): a shadow of the system's CredentialManager, named in robolectric.properties, that
 * answers a request with the Google ID option by a Google ID token credential for
 * GoogleIdStandIn.account and the client id that the option asks for. With no account set it
 * refuses, as a phone without a Google account does.
 */
package nl.lorritec.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = GoogleIdStandIn.account
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        executor.execute {
            if (account == null || option == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account"))
            } else {
                val clientId = GetGoogleIdOption.createFrom(option.credentialRetrievalData).serverClientId
                val id = GoogleIdTokenCredential.Builder().setId(account)
                    .setIdToken(GoogleIdStandIn.token(account, clientId)).build()
                callback.onResult(GetCredentialResponse(Credential(id.type, id.data)))
            }
        }
    }
}
