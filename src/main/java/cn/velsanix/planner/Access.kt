/*
 * Holds one membership record and decides, feature by feature, whether it grants access right now.
 */
package cn.velsanix.planner

data class Access(
    val version: Int = 1,
    val membershipActive: Boolean = false,
    val expiresAt: Long? = null,
    val notificationCaptureAndroid: Boolean = false,
    val imagePdf: Boolean = false,
    val smartLink: Boolean = false,
    val personalAssistant: Boolean = false,
    val status: String = "inactive",
    val sandbox: Boolean = false,
) {
    fun allows(feature: Benefit, seconds: Long, debug: Boolean): Boolean {
        // Any failed check denies every feature. A null expiry counts as 0, so it has always
        // expired. Expiry is exclusive: with expiresAt 100 and seconds 100, access is denied.
        // Sandbox grants count only when debug is true.
        if (
            version != 1 ||
            !membershipActive ||
            status != "active" ||
            (expiresAt ?: 0L) <= seconds ||
            (sandbox && !debug)
        ) return false
        return when (feature) {
            Benefit.CAPTURE -> notificationCaptureAndroid
            Benefit.DOCUMENT -> imagePdf
            Benefit.LINK -> smartLink
            Benefit.BRIEF -> personalAssistant
        }
    }
}
