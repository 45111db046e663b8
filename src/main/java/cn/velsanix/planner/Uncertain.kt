/*
 * Thrown when SystemAgenda can't confirm a calendar change took effect.
 */
package cn.velsanix.planner

class Uncertain : Exception()
