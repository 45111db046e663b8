/*
 * Parses an Access JSON body strictly with Gson. A missing key or a wrong JSON type throws from
 * the Gson accessors, and failed rules throw IllegalArgumentException. Callers therefore get
 * either a fully checked Access or an exception.
 */
@file:JvmName("MembershipKt")

package cn.velsanix.planner

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Parse and validate an Access response body.  Every flag must be a JSON boolean, the version
 *  must be the number 1 and the status one of the known values; a sandbox answer is accepted only
 *  when [debug] is set, and an active membership must carry an expiry. */
fun parseAccess(text: String, debug: Boolean): Access {
    fun flag(obj: JsonObject, key: String): Boolean {
        val primitive = obj.get(key).asJsonPrimitive
        require(primitive.isBoolean)
        return primitive.asBoolean
    }

    val object_ = JsonParser.parseString(text).asJsonObject
    // The version must be a numeric primitive whose text is exactly "1", so 1.0 is rejected
    // because its string form is "1.0".
    require(object_.get("version").asJsonPrimitive.isNumber && object_.get("version").asString == "1")
    val status = object_.get("status").asString
    require(status in setOf("inactive", "active", "expired", "refunded", "revoked", "unavailable"))
    val expiresAt: Long? = object_.get("expiresAt").takeIf { !it.isJsonNull }?.let {
        require(it.asJsonPrimitive.isNumber)
        // The number's text is converted with toLong, so a fractional or exponent form such as
        // 1.5e3 throws NumberFormatException.
        it.asString.toLong()
    }
    val value = Access(
        version = 1,
        membershipActive = flag(object_, "membershipActive"),
        expiresAt = expiresAt,
        notificationCaptureAndroid = flag(object_, "notificationCaptureAndroid"),
        imagePdf = flag(object_, "imagePdf"),
        smartLink = flag(object_, "smartLink"),
        personalAssistant = flag(object_, "personalAssistant"),
        status = status,
        sandbox = flag(object_, "sandbox"),
    )
    // A sandbox answer is only accepted on a debug build.
    require(debug || !value.sandbox)
    // Since && binds tighter than ||, an active membership needs the status "active" and an
    // expiry, while an inactive flag accepts any known status.
    require(!value.membershipActive || value.status == "active" && value.expiresAt != null)
    return value
}
