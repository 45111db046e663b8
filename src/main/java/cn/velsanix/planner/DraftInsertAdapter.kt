/*
 * Writes a Draft's owner and content, and INSERT OR REPLACE means a new draft overwrites any row
 * it conflicts with.
 */
package cn.velsanix.planner

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class DraftInsertAdapter : EntityInsertAdapter<Draft>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `drafts` (`owner`,`content`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Draft) {
    statement.bindText(1, entity.owner)
    statement.bindText(2, entity.content)
  }
}
