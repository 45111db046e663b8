/*
 * An exception that carries only a numeric status, with no message or cause.
 */
package cn.velsanix.planner

class ServiceError(val status: Int) : Exception()
