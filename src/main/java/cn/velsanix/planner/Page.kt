/*
 * The pages the planner can show; Planner.page holds the current one.
 */
package cn.velsanix.planner

enum class Page { INPUT, REVIEW, EDIT, SETTINGS, ACCOUNT, MEMBER, LINK, DETAILS, RESULT, TODAY, LIST }
