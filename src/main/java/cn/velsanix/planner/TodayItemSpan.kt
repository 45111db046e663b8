package cn.velsanix.planner

// Default content type for the Today list rows: none.
val todayItemSpan = { _: Item -> null }
