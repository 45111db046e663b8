/*
 * Thrown when what the user reviewed no longer matches the stored rows or the latest check, so
 * the action stops and the screen is reloaded for another look.
 */
package cn.velsanix.planner

class ObsoletePreview : Exception("记录已变更，请返回核对")
