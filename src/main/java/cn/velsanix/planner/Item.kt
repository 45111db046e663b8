/*
 * Item holds one owner's candidate entry with its revision, flags and status. pick() turns it into
 * a Pick, and retryable() accepts only the FAILED, ALARM and LOCAL_ALARM states.
 */
package cn.velsanix.planner

import cn.velsanix.planner.core.Candidate

data class Item(val owner: String, val id: String, val batch: String, val value: Candidate, val revision: Int, val done: Boolean = false, val target: Target? = null, val link: Link? = null, val minutes: Int? = null, val state: Status = Status.LOCAL, val reason: String = "", val operation: String = key(), val sourceTag: String? = null) {
    fun pick() = Pick(value, id, true, target != null, minutes, revision)
    fun retryable() = state in setOf(Status.FAILED, Status.ALARM, Status.LOCAL_ALARM)
}
