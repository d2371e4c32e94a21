/*
 * Combines the results for every referenced table and column with logical AND, starting from true.
 * The result is therefore true only when every reference exists in source.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialSqlAggregator;

/**
 * Проверяет, ссылается ли преобразуемый SQL только на таблицы и колонки, присутствующие в source.
 */
public class OnlySourceDetector extends SpecialSqlAggregator<Boolean> {

  protected OnlySourceDetector() {
    super(true, (v1, v2) -> v1 && v2);
  }

  @Override
  protected Boolean visitDbTableReference(IDbTable dbTable) {
    return dbTable.presentInSource();
  }

  @Override
  protected Boolean visitDbColumnExpression(Boolean visitedTableReference, IDbColumn dbColumn) {
    // A column counts only if its table reference also passed.
    return visitedTableReference && dbColumn.presentInSource();
  }
}
