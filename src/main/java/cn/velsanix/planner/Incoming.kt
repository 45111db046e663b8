/*
 * Pairs a Candidate with its id, source, group, hash and creation time.
 */
package cn.velsanix.planner

import cn.velsanix.planner.core.Candidate

data class Incoming(val id: String, val source: String, val group: String, val hash: String, val created: Long, val candidate: Candidate)
