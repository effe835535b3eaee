/*
 * STAND-IN for Google's sign-in service (a sign-in service is not rebuilt here). It issues the
 * ID token that the phone-side credential stand-in hands to the app, and lets the stand-in server
 * check it: a token names an e-mail address for one client id and carries an HMAC over both.
 */
package nl.lorritec.stubs

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object GoogleIdStandIn {
    private val KEY = "lorritec-google-stand-in".toByteArray()

    /** The Google account a run signs in with; null makes the credential request fail. */
    @Volatile var account: String? = null

    private fun sign(payload: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(KEY, "HmacSHA256")); doFinal(payload.toByteArray())
    }.joinToString("") { "%02x".format(it) }

    fun token(email: String, clientId: String): String {
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("$clientId\n$email".toByteArray())
        return "$payload.${sign(payload)}"
    }

    /** The e-mail address a valid token for [clientId] names, else null. */
    fun verify(token: String, clientId: String): String? {
        val (payload, sig) = token.split('.').takeIf { it.size == 2 } ?: return null
        if (clientId.isEmpty() || sign(payload) != sig) return null
        val (aud, email) = String(Base64.getUrlDecoder().decode(payload)).split('\n')
        return email.takeIf { aud == clientId }
    }
}
