package cn.velsanix.planner

// Default content type for the second Today list's rows: none.
val todayUpcomingItemSpan = { _: Item -> null }
