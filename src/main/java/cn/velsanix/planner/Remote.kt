/*
 * Sends JSON POST requests over HTTPS to paths under /v1 of a base url and returns each response
 * body as text. Every call goes through post, which refuses to run unless the url is https, calls
 * onRequest before connecting, and turns any status outside 200..299 into a ServiceError.
 * authorized checks the session before sending its access token. auth returns a Session for
 * login-style actions and only checks an ok flag for the rest. extract runs on the IO dispatcher
 * and first fetches a guest token when no session is given.
 */
package cn.velsanix.planner

import com.google.gson.JsonParser
import java.net.URI
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class Remote(private val url: String = "", private val onRequest: () -> Unit = {}) {
    val configured: Boolean get() = url.startsWith("https://")

    private fun post(path: String, body: Any?, token: String? = null): String {
        if (!configured) throw ServiceError(0)
        onRequest()
        val connection = (URI.create("$url/v1/$path").toURL().openConnection() as HttpsURLConnection)
        try {
            connection.connectTimeout = 7_000
            connection.readTimeout = 25_000
            // Redirects are not followed, so a 3xx reply reaches the status check below and is
            // thrown as a ServiceError carrying that code.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(json.toJson(body).toByteArray()) }
            if (connection.responseCode !in 200..299) throw ServiceError(connection.responseCode)
            return connection.inputStream.bufferedReader().use { reader ->
                val buffer = CharArray(8192)
                val output = StringBuilder()
                var count: Int
                // Reads in chunks of up to 8192 chars; a body of 2,000,001 chars fails on the
                // chunk that pushes the total past the limit.
                while (reader.read(buffer).also { count = it } >= 0) {
                    // Reject oversized responses
                    if (output.length + count > 2_000_000) throw ServiceError(502)
                    output.appendRange(buffer, 0, count)
                }
                output.toString()
            }
        } finally {
            // Runs on success and on every thrown error, including the size and status failures.
            connection.disconnect()
        }
    }

    internal fun authorized(path: String, body: Any, session: Session): String {
        if (!session.valid()) throw ServiceError(401)
        return post(path, body, session.accessToken)
    }

    fun auth(action: String, data: Map<String, String>, session: Session?): Session? {
        val text = post("auth/$action", data, session?.accessToken)
        // Only login, verify and refresh yield a Session; any other action must answer with ok
        // true, otherwise ServiceError(502), and then returns null.
        if (action !in listOf("login", "verify", "refresh")) {
            if (JsonParser.parseString(text).asJsonObject.get("ok")?.asBoolean != true) throw ServiceError(502)
            return null
        }
        // A parsed session with a blank field, a guest userId or a failing valid() makes require
        // throw IllegalArgumentException rather than ServiceError.
        return json.fromJson(text, Session::class.java).also { require(it.userId.isNotBlank() && it.userId != "guest" && it.email.isNotBlank() && it.accessToken.isNotBlank() && it.refreshToken.isNotBlank() && it.valid()) }
    }

    suspend fun extract(text: String, now: ZonedDateTime, session: Session?, enabled: Boolean): String? {
        if (!enabled || !configured) return null
        return withContext(Dispatchers.IO) {
            // Cancellation is checked before each network round trip, so a cancelled caller skips
            // the guest request or the extract request.
            coroutineContext.ensureActive()
            // Without a session, fall back to a guest token
            val token = session?.accessToken ?: JsonParser.parseString(post("auth/guest", emptyMap<String, String>())).asJsonObject.get("accessToken").asString
            coroutineContext.ensureActive()
            // Sends the reference time with its offset and the zone id separately; locale and
            // weekStart are fixed values.
            post("extract", mapOf("version" to 1, "text" to text, "referenceNow" to now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), "zoneId" to now.zone.id, "locale" to "zh-CN", "sourceTime" to null, "weekStart" to 1), token)
        }
    }
}
