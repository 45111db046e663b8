/*
 * Runs a block, turns its failures into planner error messages, and always clears the busy flag
 * afterwards.
 */
package cn.velsanix.planner

import java.util.concurrent.CancellationException

class BusyTask(private val block: suspend () -> Unit, private val planner: Planner) {
    /**
     * Cancellation is rethrown so it still propagates, and an obsolete preview reloads the planner
     * before reporting.
     */
    suspend operator fun invoke() { try { block() } catch (cause: CancellationException) { throw cause } catch (cause: ObsoletePreview) { planner.reload(); planner.setError("记录已变更，请返回核对") } catch (cause: ServiceError) { planner.setError(messageFor(cause.status)) } catch (cause: Exception) { planner.setError("未完成操作，请检查连接与权限后重试") } finally { planner.setBusy(false) } }
    /**
     * Status 0 means no service connection, and unlisted statuses get the generic message.
     */
    private fun messageFor(status: Int): String = when (status) { 0 -> "服务未连接，访客仍可使用"; 503 -> "服务未配置或暂不可用，请稍后再试"; 429 -> "请求频繁，请稍后重试"; 401, 403 -> "身份校验失败，请核对登录信息或重新登录"; 400, 422 -> "请检查邮箱、密码和验证码"; else -> "账号服务暂不可用" }
}
