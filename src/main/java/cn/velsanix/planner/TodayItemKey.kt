package cn.velsanix.planner

class TodayItemKey(
    private val key: (Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
