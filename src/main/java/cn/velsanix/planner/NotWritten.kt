package cn.velsanix.planner

/** Raised when something could not be written; [why] carries the reason, which is also the
 *  exception's message. */
class NotWritten(val why: String) : Exception(why)
