/*
 * Stands in for the sign-in and extraction service that Remote posts to: HTTPS on 127.0.0.1 with
 * a certificate made at start, which this JVM is set to trust (HttpsURLConnection's default socket
 * factory), answering POST /v1/auth/<action> and /v1/extract as Remote reads them. Accounts, codes
 * and tokens are kept in memory per email from the requests it got: register and recover issue a
 * six-digit code, verify and reset take it, login takes the password; a wrong password is refused
 * with 401, a wrong code with 422. login, verify and refresh answer a Session, the other actions
 * {"ok": true}; auth/guest answers a guest token. extract answers, from the request's text, one
 * item per clause in the JSON shape core.Parser.fromModel reads. There is no mail: each code is
 * printed to stdout, with every request and its status, and code(email) gives the last one.
 * failWith makes every answer that status.
 */
package cn.velsanix.planner.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class SignInStandIn(val port: Int) {
    private class Account(val id: String, val email: String, var password: String, var verified: Boolean = false)

    private val gson = Gson()
    private val random = SecureRandom()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val codes = ConcurrentHashMap<String, String>()
    /** Access token to user id ("guest" for guest tokens), and refresh token to user id. */
    private val tokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private var server: HttpsServer? = null

    /** Paths asked for, in order, e.g. "auth/login", "extract". */
    val requests = CopyOnWriteArrayList<String>()
    /** When not 0, every request is answered with this status and no body. */
    @Volatile var failWith = 0
    /** Seconds a session's access token lives. */
    @Volatile var lifetime = 3600L

    /** The last code issued for the email by register or recover, as the mail would carry it. */
    fun code(email: String): String? = codes[email]

    fun start(): SignInStandIn {
        val password = UUID.randomUUID().toString().toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("stand-in", pair.private, password, arrayOf(certificate)) }
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", certificate) }
        val context = SSLContext.getInstance("TLS", "SunJSSE")
        context.init(
            KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trusted) }.trustManagers,
            null,
        )
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/v1/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
            start()
        }
        // Connections opened from now on in this JVM trust the certificate; its name is the
        // address 127.0.0.1, so the default hostname check passes.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        println("[sign-in stand-in] https://127.0.0.1:$port/v1/")
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v1/")
        requests += path
        if (failWith != 0) return exchange.sendResponseHeaders(failWith, -1)
        if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
        val body = runCatching { JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject }.getOrNull()
            ?: return exchange.sendResponseHeaders(400, -1)
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, reply) = runCatching { reply(path, body, bearer) }.getOrElse { 422 to null }
        println("[sign-in stand-in] $path -> $status")
        if (reply == null) return exchange.sendResponseHeaders(status, -1)
        val bytes = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun reply(path: String, body: JsonObject, bearer: String?): Pair<Int, Any?> {
        fun field(name: String): String = body[name]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val ok = mapOf("ok" to true)
        val email = field("email")
        val account = accounts[email]
        return when (path) {
            "auth/register" -> {
                if ("@" !in email || field("password").length < 8) return 422 to null
                if (account != null && account.verified) return 409 to null
                accounts[email] = Account(account?.id ?: "u-" + UUID.randomUUID(), email, field("password"))
                issue(email)
                200 to ok
            }
            "auth/verify" -> {
                if (account == null || field("code").isEmpty() || codes[email] != field("code")) return 422 to null
                codes.remove(email)
                account.verified = true
                200 to session(account)
            }
            "auth/login" -> {
                if (account == null || account.password != field("password")) return 401 to null
                if (!account.verified) return 403 to null
                200 to session(account)
            }
            "auth/refresh" -> {
                val user = refreshTokens.remove(field("refreshToken")) ?: return 401 to null
                val owner = accounts.values.find { it.id == user } ?: return 401 to null
                200 to session(owner)
            }
            "auth/logout", "auth/delete" -> {
                val user = bearer?.let { tokens[it] }?.takeIf { it != "guest" } ?: return 401 to null
                tokens.values.removeIf { it == user }
                refreshTokens.values.removeIf { it == user }
                if (path == "auth/delete") accounts.values.removeIf { it.id == user }
                200 to ok
            }
            "auth/recover" -> {
                // Answers alike for unknown emails, so the answer tells nobody who has an account.
                if (account != null) issue(email)
                200 to ok
            }
            "auth/reset" -> {
                if (account == null || field("code").isEmpty() || codes[email] != field("code") || field("password").length < 8) return 422 to null
                codes.remove(email)
                account.password = field("password")
                account.verified = true
                tokens.values.removeIf { it == account.id }
                refreshTokens.values.removeIf { it == account.id }
                200 to ok
            }
            "auth/guest" -> 200 to mapOf("accessToken" to token("guest"))
            "extract" -> {
                if (bearer == null || !tokens.containsKey(bearer)) return 401 to null
                200 to extract(field("text"), OffsetDateTime.parse(field("referenceNow")), field("zoneId"))
            }
            else -> 404 to null
        }
    }

    /** One create item per clause, dated on the reference day, its clause kept as the evidence. */
    private fun extract(text: String, now: OffsetDateTime, zone: String): Map<String, Any> {
        val items = Regex("[^\\n\\r。；;！!？?]+").findAll(text).map { it.value.trim() }.filter { it.isNotEmpty() }.map { clause ->
            mapOf("title" to clause, "intent" to "create", "kind" to "todo", "date" to now.toLocalDate().toString(),
                "zoneId" to zone, "evidence" to clause)
        }.toList()
        return mapOf("version" to 1, "items" to items, "warnings" to emptyList<String>())
    }

    private fun issue(email: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code
        println("[sign-in stand-in] code for $email: $code")
    }

    private fun token(user: String) = UUID.randomUUID().toString().also { tokens[it] = user }

    private fun session(account: Account) = mapOf(
        "userId" to account.id,
        "email" to account.email,
        "accessToken" to token(account.id),
        "refreshToken" to UUID.randomUUID().toString().also { refreshTokens[it] = account.id },
        "expiresAt" to System.currentTimeMillis() / 1000 + lifetime,
    )

    companion object {
        private val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()

        /** Self-signed for the address 127.0.0.1, valid from a minute ago for a day. */
        private val certificate = run {
            val name = X500Name("CN=127.0.0.1")
            val now = System.currentTimeMillis()
            val holder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000), name, pair.public)
                .addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                .build(JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(pair.private))
            JcaX509CertificateConverter().getCertificate(holder)
        }

        /** Starts one on the url's port when the url is https://127.0.0.1:PORT, else null. */
        fun startFor(url: String): SignInStandIn? {
            val address = runCatching { URI.create(url) }.getOrNull() ?: return null
            if (address.scheme != "https" || address.host != "127.0.0.1" || address.port <= 0) return null
            return SignInStandIn(address.port).start()
        }
    }
}
