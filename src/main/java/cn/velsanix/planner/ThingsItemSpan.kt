package cn.velsanix.planner

// Default content type for the Things list rows: none.
val thingsItemSpan = { _: Item -> null }
