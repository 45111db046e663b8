/*
 * Holds a user's tokens. valid() requires expiresAt, in epoch seconds, to be more than ten seconds
 * ahead of now.
 */
package cn.velsanix.planner

data class Session(
    val userId: String,
    val email: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
) {
    fun valid(): Boolean = expiresAt > System.currentTimeMillis() / 1000 + 10
}
