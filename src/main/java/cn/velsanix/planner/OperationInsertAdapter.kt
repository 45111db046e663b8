/*
 * Binds an Operation to the operations insert, with id, owner, itemId and state bound as text and
 * timestamp as a long, in placeholder order 1 to 5.
 */
package cn.velsanix.planner

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class OperationInsertAdapter : EntityInsertAdapter<Operation>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `operations` (`id`,`owner`,`itemId`,`state`,`timestamp`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Operation) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.owner)
    statement.bindText(3, entity.itemId)
    statement.bindText(4, entity.state)
    statement.bindLong(5, entity.timestamp)
  }
}
