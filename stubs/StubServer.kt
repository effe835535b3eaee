/*
 * STAND-IN: a small replacement for the app's own HTTPS server, which cannot be had here.
 * It speaks the API that Api/Registrar/ContactsFragment/... call, for real, with everything in
 * memory: accounts, phones, invites, sharing, pushes (queued per FCM token), status, sightings,
 * voice clips, app updates, two-step sign-in (RFC 6238 TOTP, e-mailed codes) and mail, which is
 * not sent but kept in an outbox that runs can read.
 *
 * Start alone: see README.md (mvn exec:java ... -Dexec.mainClass=nl.lorritec.stubs.StubServerKt).
 */
package nl.lorritec.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubServer(
    /** Google client id that the server names; "" turns Google sign-in off. */
    var googleClientId: String = "",
    /** Release offered by /api/me/app/version and /api/me/app/apk; null: none (404). */
    var release: Release? = null,
) {
    class Release(val versionCode: Long, val versionName: String, val apk: ByteArray)
    class HttpError(val code: Int, message: String, val extra: JSONObject = JSONObject()) : Exception(message)
    class Mail(val to: String, val subject: String, val code: String)

    class User(val id: String, var username: String, var password: String) {
        var email = ""
        var pendingEmail = ""
        var email2fa = false
        var totp = ""
        var totpPending = ""
        var primary = ""
        val people = mutableSetOf<String>()
    }

    class Device(val id: String, var key: String, var owner: String) {
        var name = ""
        var model = ""
        var token = ""
        var signedIn = true
        var lastSeen = ""
        var battery: JSONObject? = null
        var location: JSONObject? = null
    }

    private class Invite(val user: String, val device: String, val allow: JSONObject)
    private class Code(val code: String, val purpose: String, val expires: Long)

    private val users = mutableMapOf<String, User>()
    private val devices = mutableMapOf<String, Device>()
    /** (device id, user id) -> what that user may do on that device. */
    private val shares = mutableMapOf<Pair<String, String>, JSONObject>()
    private val invites = mutableMapOf<String, Invite>()
    private val accountInvites = mutableMapOf<String, Long>()
    private val clips = mutableMapOf<String, Pair<String, ByteArray>>()
    private val codes = mutableMapOf<String, Code>()
    private val pushes = mutableMapOf<String, MutableList<Map<String, String>>>()
    val outbox = mutableListOf<Mail>()
    private val random = SecureRandom()
    private var http: HttpsServer? = null

    val port: Int get() = http!!.address.port
    val url: String get() = "https://localhost:$port"

    // ---- set-up and what runs read ----

    @Synchronized fun addUser(username: String, password: String, email: String = ""): User =
        User(UUID.randomUUID().toString(), username, password).also { it.email = email; users[it.id] = it }

    @Synchronized fun accountInvite(): String = code(8).also { accountInvites[it] = now() + 7 * DAY }

    @Synchronized fun user(name: String): User? = users.values.firstOrNull { it.username == name }

    @Synchronized fun device(id: String): Device? = devices[id]

    /** Takes the pushes queued for an FCM token. */
    @Synchronized fun takePushes(token: String): List<Map<String, String>> = pushes.remove(token).orEmpty()

    @Synchronized fun lastCode(to: String): String = outbox.last { it.to == to }.code

    fun start(port: Int = 0, keyStore: File = File(System.getProperty("stub.keystore", "target/stub-tls/server.p12"))): StubServer {
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStore).use { ks.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        // Conscrypt when it can load (it is first in the providers under Robolectric), else the JDK's.
        val tls = runCatching { SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider()) }
            .getOrElse { SSLContext.getInstance("TLS") }
        tls.init(kmf.keyManagers, null, null)
        http = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() { http?.stop(0) }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val (code, body, type) = try {
            val bytes = ex.requestBody.readBytes()
            val out = synchronized(this) { route(ex, bytes) }
            when (out) {
                is ByteArray -> Triple(200, out, "application/octet-stream")
                else -> Triple(200, out.toString().toByteArray(), "application/json")
            }
        } catch (e: HttpError) {
            Triple(e.code, e.extra.put("error", e.message).toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            Triple(400, JSONObject().put("error", e.toString()).toString().toByteArray(), "application/json")
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }

    private fun route(ex: HttpExchange, bytes: ByteArray): Any {
        val method = ex.requestMethod
        val p = ex.requestURI.path.trimEnd('/').split('/').drop(1)
        val body = if (ex.requestHeaders.getFirst("Content-Type") == "application/json")
            JSONObject(String(bytes)) else JSONObject()
        val path = p.joinToString("/")
        when {
            method == "POST" && path == "api/register" -> return register(ex, body)
            method == "POST" && path == "api/signup" -> return signup(body)
            method == "GET" && path == "api/auth/google" -> return JSONObject().put("clientId", googleClientId)
            method == "POST" && path == "api/auth/email-code" -> {
                val u = (if (body.optString("google").isNotEmpty()) googleUser(body.getString("google"), false)
                    else findUser(body.optString("username"))) ?: throw HttpError(404, "unknown account")
                mailCode(u, "2fa")
                return JSONObject()
            }
            method == "POST" && path == "api/auth/forgot" -> {
                findUser(body.getString("user"))?.takeIf { it.email.isNotEmpty() }?.let { mailCode(it, "reset") }
                return JSONObject()
            }
            method == "POST" && path == "api/auth/reset" -> {
                val u = findUser(body.getString("user")) ?: throw HttpError(404, "unknown account")
                if (!useCode(u, "reset", body.getString("code"))) throw HttpError(403, "wrong code")
                u.password = password(body.getString("password"))
                return JSONObject()
            }
            method == "GET" && p.size == 3 && p[0] == "stub" && p[1] == "push" -> return JSONArray(takePushes(p[2]).map { JSONObject(it) })
            method == "GET" && path == "stub/outbox" ->
                return JSONArray(outbox.map { JSONObject().put("to", it.to).put("subject", it.subject).put("code", it.code) })
        }
        if (p.size < 2 || p[0] != "api" || p[1] != "me") throw HttpError(404, "not found")
        val me = caller(ex)
        val u = users.getValue(me.owner)
        val r = p.drop(2)
        val ok = JSONObject()
        when {
            method == "GET" && r == listOf("links") -> return links(me, u)
            method == "GET" && r == listOf("people") -> return people(u)
            method == "POST" && r == listOf("account-invite") -> return JSONObject().put("code", accountInvite())
            method == "POST" && r == listOf("invite") -> {
                val c = generateSequence { code(6) }.first { it !in invites }
                invites[c] = Invite(u.id, me.id, body.optJSONObject("allow") ?: JSONObject())
                return JSONObject().put("code", c)
            }
            method == "GET" && r.size == 2 && r[0] == "invite" -> {
                val inv = invites[r[1]] ?: throw HttpError(404, "unknown code")
                return JSONObject().put("from", JSONObject().put("name", devices.getValue(inv.device).name))
                    .put("owner", users.getValue(inv.user).username).put("theyAllowMe", inv.allow)
            }
            method == "POST" && r.size == 3 && r[0] == "invite" && r[2] == "accept" -> {
                val inv = invites[r[1]] ?: throw HttpError(404, "unknown code")
                if (inv.user == u.id) throw HttpError(400, "that is your own invite")
                invites.remove(r[1])
                u.people += inv.user
                users.getValue(inv.user).people += u.id
                shares[inv.device to u.id] = inv.allow
                shares[me.id to inv.user] = body.optJSONObject("allow") ?: JSONObject()
                return ok
            }
            method == "PUT" && r.size == 3 && r[0] == "links" && r[2] == "perms" -> {
                val d = visible(u, r[1])
                shares[me.id to d.owner] = body
                return ok
            }
            method == "DELETE" && r.size == 2 && r[0] == "links" -> {
                val d = visible(u, r[1])
                shares.remove(d.id to u.id)
                shares.remove(me.id to d.owner)
                return ok
            }
            method == "PUT" && r.size == 4 && r[0] == "people" && r[2] == "share" -> {
                if (r[1] !in u.people) throw HttpError(404, "not linked")
                val d = own(u, r[3])
                if (body.optBoolean("share")) shares[d.id to r[1]] = body.optJSONObject("perms") ?: JSONObject()
                else shares.remove(d.id to r[1])
                return ok
            }
            method == "DELETE" && r.size == 2 && r[0] == "people" -> {
                val other = users[r[1]] ?: throw HttpError(404, "not linked")
                u.people -= other.id
                other.people -= u.id
                shares.keys.removeAll { (d, who) ->
                    (who == other.id && devices[d]?.owner == u.id) || (who == u.id && devices[d]?.owner == other.id)
                }
                return ok
            }
            method == "PUT" && r.size == 3 && r[0] == "devices" && r[2] == "name" -> {
                val d = own(u, r[1])
                d.name = uniqueName(u, d.id, body.getString("name"))
                push(d, mapOf("cmd" to "rename", "name" to d.name))
                return ok
            }
            method == "PUT" && r == listOf("primary") -> {
                val id = body.optString("device")
                if (id.isNotEmpty()) own(u, id)
                u.primary = id
                return ok
            }
            method == "POST" && r.size == 2 && r[0] == "logout-device" -> {
                val d = own(u, r[1])
                d.signedIn = false
                push(d, mapOf("cmd" to "loggedout", "sender" to me.name))
                return ok
            }
            method == "DELETE" && r.size == 2 && r[0] == "devices" -> {
                val d = own(u, r[1])
                push(d, mapOf("cmd" to "loggedout", "sender" to me.name))
                devices.remove(d.id)
                shares.keys.removeAll { it.first == d.id }
                if (u.primary == d.id) u.primary = ""
                return ok
            }
            method == "POST" && r == listOf("logout") -> { me.signedIn = false; return ok }
            method == "POST" && r.size == 2 && r[0] in ACTIONS -> {
                val d = devices[r[1]] ?: throw HttpError(404, "unknown phone")
                val data = mutableMapOf("cmd" to r[0], "sender" to u.username, "senderId" to me.id)
                if (r[0] == "message") {
                    data["text"] = body.optString("text")
                    for (k in listOf("sound", "vibrate", "alarm")) if (body.optBoolean(k)) data[k] = "1"
                }
                val need = if (r[0] == "message" && body.optBoolean("alarm")) "alarm" else ACTIONS.getValue(r[0])
                if (!allowed(u, d, need)) throw HttpError(403, "not allowed")
                if (r[0] == "voice") data["clip"] = code(12).lowercase().also { clips[it] = d.id to bytes }
                push(d, data)
                return ok
            }
            method == "GET" && r.size == 3 && r[0] == "voice" && r[1] == "clip" -> {
                val (to, audio) = clips[r[2]] ?: throw HttpError(404, "no such clip")
                if (to != me.id) throw HttpError(403, "not yours")
                return audio
            }
            method == "POST" && r == listOf("status") -> {
                me.lastSeen = Instant.now().toString()
                me.battery = body.optJSONObject("battery")
                body.optJSONObject("location")?.let { me.location = it.put("source", "gps") }
                return ok
            }
            method == "POST" && r == listOf("sightings") -> {
                val eids = body.getJSONArray("eids").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
                val window = Instant.now().epochSecond / 900
                for (d in devices.values) {
                    if (d.id != me.id && (eid(d.key, window) in eids || eid(d.key, window - 1) in eids)) {
                        d.location = JSONObject(body.getJSONObject("location").toString()).put("source", "network")
                    }
                }
                return ok
            }
            method == "GET" && r == listOf("app", "version") -> {
                val rel = release ?: throw HttpError(404, "no release")
                return JSONObject().put("versionCode", rel.versionCode).put("versionName", rel.versionName)
            }
            method == "GET" && r == listOf("app", "apk") -> return (release ?: throw HttpError(404, "no release")).apk
            method == "GET" && r == listOf("security") -> return JSONObject().put("email", u.email)
                .put("email2fa", u.email2fa).put("totp", u.totp.isNotEmpty())
            method == "POST" && r == listOf("email") -> {
                val email = body.getString("email").trim()
                if (!email.contains('@')) throw HttpError(400, "not an e-mail address")
                u.pendingEmail = email
                mailCode(u, "email", email)
                return ok
            }
            method == "POST" && r == listOf("email", "verify") -> {
                if (u.pendingEmail.isEmpty() || !useCode(u, "email", body.getString("code"))) throw HttpError(403, "wrong code")
                u.email = u.pendingEmail
                u.pendingEmail = ""
                return ok
            }
            method == "PUT" && r == listOf("2fa", "email") -> {
                if (body.getBoolean("on") && u.email.isEmpty()) throw HttpError(400, "add an e-mail address first")
                u.email2fa = body.getBoolean("on")
                return ok
            }
            method == "POST" && r == listOf("2fa", "totp") -> {
                u.totpPending = base32(ByteArray(20).also { random.nextBytes(it) })
                return JSONObject().put("secret", u.totpPending)
                    .put("uri", "otpauth://totp/LorriTec:${u.username}?secret=${u.totpPending}&issuer=LorriTec")
            }
            method == "POST" && r == listOf("2fa", "totp", "confirm") -> {
                if (u.totpPending.isEmpty() || !totpOk(u.totpPending, body.getString("code"))) throw HttpError(403, "wrong code")
                u.totp = u.totpPending
                u.totpPending = ""
                return ok
            }
            method == "DELETE" && r == listOf("2fa", "totp") -> { u.totp = ""; return ok }
            method == "PUT" && r == listOf("password") -> {
                if (body.getString("current") != u.password) throw HttpError(403, "wrong password")
                u.password = password(body.getString("password"))
                return ok
            }
        }
        throw HttpError(404, "not found")
    }

    // ---- accounts and phones ----

    private fun register(ex: HttpExchange, b: JSONObject): JSONObject {
        val id = b.getString("id")
        val key = b.getString("key")
        val existing = devices[id]
        val withCredentials = b.optString("username").isNotEmpty() || b.optString("google").isNotEmpty()
        val u = if (withCredentials) {
            val u = if (b.optString("google").isNotEmpty()) googleUser(b.getString("google"), true)!!
                else findUser(b.getString("username"))?.takeIf { it.password == b.optString("password") }
                    ?: throw HttpError(401, "wrong username or password")
            val methods = listOfNotNull("totp".takeIf { u.totp.isNotEmpty() }, "email".takeIf { u.email2fa })
            val otp = b.optString("otp")
            if (methods.isNotEmpty() && !(u.totp.isNotEmpty() && totpOk(u.totp, otp)) && !(u.email2fa && useCode(u, "2fa", otp))) {
                throw HttpError(401, "second step needed", JSONObject().put("need2fa", true).put("methods", JSONArray(methods)))
            }
            if (existing != null && existing.key != key) throw HttpError(409, "phone id in use")
            u
        } else {
            if (existing == null || existing.key != key || !existing.signedIn) throw HttpError(401, "sign in again")
            users.getValue(existing.owner)
        }
        val d = existing ?: Device(id, key, u.id).also { devices[id] = it }
        if (d.owner != u.id) { shares.keys.removeAll { it.first == d.id }; d.owner = u.id }
        d.signedIn = true
        d.token = b.optString("token")
        d.model = b.optString("model")
        d.lastSeen = Instant.now().toString()
        d.name = uniqueName(u, d.id, b.optString("name").ifBlank { d.model })
        val out = JSONObject().put("username", u.username)
        if (d.name != b.optString("name")) out.put("name", d.name)
        if (withCredentials) out.put("others", JSONArray(devices.values
            .filter { it.owner == u.id && it.id != d.id && it.signedIn }
            .map { JSONObject().put("id", it.id).put("name", it.name).put("lastSeen", it.lastSeen) }))
        return out
    }

    private fun signup(b: JSONObject): JSONObject {
        val invite = b.getString("invite").trim().uppercase()
        if ((accountInvites[invite] ?: 0) < now()) throw HttpError(403, "invalid invite code")
        val name = b.getString("username").trim()
        if (name.isEmpty() || findUser(name) != null) throw HttpError(409, "username taken")
        accountInvites.remove(invite)
        addUser(name, password(b.getString("password")))
        return JSONObject()
    }

    private fun caller(ex: HttpExchange): Device {
        val d = devices[ex.requestHeaders.getFirst("X-Device-Id") ?: ""]
        if (d == null || !d.signedIn || d.key != ex.requestHeaders.getFirst("X-Device-Key")) throw HttpError(401, "not signed in")
        return d
    }

    private fun findUser(name: String): User? =
        users.values.firstOrNull { it.username.equals(name.trim(), true) || (it.email.isNotEmpty() && it.email.equals(name.trim(), true)) }

    private fun password(p: String) = p.also { if (it.length < 8) throw HttpError(400, "password too short") }

    private fun uniqueName(u: User, id: String, wanted: String): String {
        val taken = devices.values.filter { it.owner == u.id && it.id != id }.map { it.name }.toSet()
        return generateSequence(1) { it + 1 }.map { if (it == 1) wanted else "$wanted $it" }.first { it !in taken }
    }

    private fun own(u: User, id: String): Device =
        devices[id]?.takeIf { it.owner == u.id } ?: throw HttpError(404, "not your phone")

    private fun visible(u: User, id: String): Device =
        devices[id]?.takeIf { (it.id to u.id) in shares } ?: throw HttpError(404, "not linked")

    private fun allowed(u: User, d: Device, perm: String) = d.owner == u.id || shares[d.id to u.id]?.optBoolean(perm) == true

    private fun links(me: Device, u: User): JSONArray {
        val all = JSONObject().put("alarm", true).put("message", true).put("voice", true).put("location", true)
        val out = JSONArray()
        for (d in devices.values) {
            val own = d.owner == u.id
            val theyAllowMe = if (own) all else shares[d.id to u.id] ?: continue
            val owner = users.getValue(d.owner)
            val dev = JSONObject().put("id", d.id).put("name", d.name).put("lastSeen", d.lastSeen).put("model", d.model)
                .put("battery", d.battery)
            if (theyAllowMe.optBoolean("location")) dev.put("location", d.location)
            val link = JSONObject().put("device", dev).put("theyAllowMe", theyAllowMe)
                .put("iAllowThem", if (own) all else shares[me.id to d.owner] ?: JSONObject())
                .put("own", own).put("self", d.id == me.id).put("primary", owner.primary == d.id)
                .put("owner", owner.username).put("ownerId", owner.id)
            if (theyAllowMe.optBoolean("alarm")) link.put("bleCode", bleCode(d.key))
            out.put(link)
        }
        return out
    }

    private fun people(u: User) = JSONArray(u.people.mapNotNull { users[it] }.map { p ->
        val iShare = JSONObject()
        shares.filter { (k, _) -> k.second == p.id && devices[k.first]?.owner == u.id }.forEach { (k, v) -> iShare.put(k.first, v) }
        JSONObject().put("id", p.id).put("username", p.username).put("iShare", iShare)
            .put("theyShare", shares.keys.count { (d, who) -> who == u.id && devices[d]?.owner == p.id })
    })

    private fun push(d: Device, data: Map<String, String>) {
        if (d.token.isNotEmpty()) pushes.getOrPut(d.token) { mutableListOf() } += data
    }

    // ---- codes, mail, TOTP, Google ----

    private fun mailCode(u: User, purpose: String, to: String = u.email) {
        val c = (100000 + random.nextInt(900000)).toString()
        codes[u.id + purpose] = Code(c, purpose, now() + 15 * 60_000)
        outbox += Mail(to, "LorriTec $purpose code", c)
    }

    private fun useCode(u: User, purpose: String, code: String): Boolean {
        val c = codes[u.id + purpose] ?: return false
        if (c.code != code.trim() || c.expires < now()) return false
        codes.remove(u.id + purpose)
        return true
    }

    /** The account named by a Google ID token from the Google stand-in; a new one for a new address. */
    private fun googleUser(token: String, create: Boolean): User? {
        val email = GoogleIdStandIn.verify(token, googleClientId) ?: throw HttpError(401, "Google token refused")
        return users.values.firstOrNull { it.email.equals(email, true) }
            ?: if (create) addUser(email, UUID.randomUUID().toString(), email) else null
    }

    private fun now() = System.currentTimeMillis()

    private fun code(n: Int) = (1..n).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    companion object {
        private val PASS = "changeit".toCharArray()
        private const val DAY = 24 * 3600 * 1000L
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        /** Action -> the permission it needs on the target phone. */
        private val ACTIONS = mapOf("ring" to "alarm", "stop" to "alarm", "message" to "message",
            "locate" to "location", "voice" to "voice")

        private fun hmac(alg: String, key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance(alg).run { init(SecretKeySpec(key, alg)); doFinal(data) }

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        private fun master(deviceKey: String) =
            hex(MessageDigest.getInstance("SHA-256").digest(deviceKey.toByteArray())).toByteArray()

        /** The phone's rotating beacon id for a 15-minute window (as the phone derives it). */
        fun eid(deviceKey: String, window: Long) = hex(hmac("HmacSHA256", master(deviceKey), "eid:$window".toByteArray()).copyOf(8))

        /** The 16-byte code that the phone's beacon accepts, as 32 hex characters. */
        fun bleCode(deviceKey: String) = hex(hmac("HmacSHA256", master(deviceKey), "ble".toByteArray()).copyOf(16))

        // Writes no "=" padding, unlike RFC 4648 base32, which pads the output to a multiple of 8
        // characters. The 20-byte TOTP secrets made here need no padding anyway: 160 bits split
        // into exactly 32 groups of 5, so they come out as 32 characters with no leftover bits.
        fun base32(b: ByteArray): String {
            val sb = StringBuilder()
            var buf = 0; var bits = 0
            for (x in b) {
                buf = (buf shl 8) or (x.toInt() and 0xff); bits += 8
                while (bits >= 5) { sb.append(B32[(buf shr (bits - 5)) and 31]); bits -= 5 }
            }
            if (bits > 0) sb.append(B32[(buf shl (5 - bits)) and 31])
            return sb.toString()
        }

        private fun unbase32(s: String): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            var buf = 0; var bits = 0
            for (c in s.uppercase()) {
                buf = (buf shl 5) or B32.indexOf(c); bits += 5
                if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8 }
            }
            return out.toByteArray()
        }

        /** RFC 6238: HMAC-SHA1 over the 30-second step, dynamic truncation, 6 digits. */
        fun totp(secret: String, step: Long = Instant.now().epochSecond / 30): String {
            val h = hmac("HmacSHA1", unbase32(secret), ByteBuffer.allocate(8).putLong(step).array())
            val o = h.last().toInt() and 0xf
            val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
                ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
            return "%06d".format(n % 1_000_000)
        }

        /** One step of clock drift either way is accepted. */
        private fun totpOk(secret: String, code: String): Boolean {
            val step = Instant.now().epochSecond / 30
            return code.isNotEmpty() && (-1..1).any { totp(secret, step + it) == code.trim() }
        }
    }
}

/** Starts the stand-in server alone: -Dstub.port (0: a free one), -Dstub.google (a Google client id). */
fun main() {
    val s = StubServer(googleClientId = System.getProperty("stub.google", "")).start(Integer.getInteger("stub.port", 8443))
    println("stand-in server on ${s.url}; account invite: ${s.accountInvite()}")
    Thread.currentThread().join()
}
