/*
 * Rewrites SQL by cloning it and replacing table and column references with their before-commit
 * names from a NamesMap. It records each referenced table along the way. The recorded set is
 * returned live and grows with every visit, so it should be read after traversal, and reusing one
 * instance accumulates tables across statements.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Преобразует SQL, подставляя имена таблиц и колонок до коммита.
 * 
 * Так же собирает таблицы, на которые происходит ссылка.
 */
public class TerminateSqlVisitor extends SpecialCloneSqlVisitor {

  private final NamesMap namesMap;
  private final Set<IDbTable> usedTables = Sets.newHashSet();

  public TerminateSqlVisitor(NamesMap namesMap) {
    Preconditions.checkNotNull(namesMap, "namesMap must not be null");
    this.namesMap = namesMap;
  }

  public Set<IDbTable> getUsedDbTables() {
    return usedTables;
  }

  @Override
  protected SqlExpression visitDbColumnExpression(TableSource visitedTableReference, IDbColumn dbColumn) {
    Preconditions.checkNotNull(visitedTableReference, "visitedTableReference must not be null");
    // Columns resolve through the same map, so a column missing from it throws
    // IllegalArgumentException.
    return SqlExpressions.column((TableReference) visitedTableReference, namesMap.beforeCommit(dbColumn));
  }

  @Override
  protected TableReference visitDbTableReference(DbPosition position, IDbTable dbTable) {
    Preconditions.checkNotNull(dbTable, "dbTable must not be null");
    // The table is recorded before the name lookup, so a table missing from the map is still added
    // before the exception is thrown.
    usedTables.add(dbTable);

    return SqlOperators.table(namesMap.beforeCommit(dbTable));
  }
}
