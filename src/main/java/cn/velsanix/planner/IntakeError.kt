/*
 * An exception that carries a code alongside the detail, which also serves as its message.
 */
package cn.velsanix.planner

class IntakeError(val code: String, val detail: String) : Exception(detail)
