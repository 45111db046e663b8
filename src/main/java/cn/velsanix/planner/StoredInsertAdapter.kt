/*
 * Binds a Stored entity's id, owner and content to placeholders 1 to 3, matching the column order
 * of the items insert.
 */
package cn.velsanix.planner

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class StoredInsertAdapter : EntityInsertAdapter<Stored>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `items` (`id`,`owner`,`content`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Stored) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.owner)
    statement.bindText(3, entity.content)
  }
}
