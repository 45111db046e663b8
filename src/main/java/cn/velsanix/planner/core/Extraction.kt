/*
 * Bundles extracted candidates with any warnings, which default to an empty list when none are
 * given.
 */
package cn.velsanix.planner.core

data class Extraction(
    val items: List<Candidate>,
    val warnings: List<String> = emptyList(),
)
