/*
 * Features that Access grants separately, each tied to one membership flag.
 */
package cn.velsanix.planner

enum class Benefit { CAPTURE, DOCUMENT, LINK, BRIEF }
