/*
 * Derives the names before and after commit for each table in a database space and for its indexes
 * and columns, and collects them into a NamesMap. Objects present on one side only get a suffixed
 * name on the missing side. Index handling depends on whether index names are global.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;

import java8.util.stream.StreamSupport;

/**
 * Создает карты имен {@link NamesMap}.
 */
public class NamesMapFactory implements INamesMapFactory {

  private final boolean globalIndexNames;

  /**
   * Создает экземпляр NamesMapFactory.
   * 
   * @param globalIndexNames true, если имена индексов глобальны, а не в пределах таблицы.
   */
  public NamesMapFactory(boolean globalIndexNames) {
    this.globalIndexNames = globalIndexNames;
  }

  /**
   * Создает {@link NamesMap} для таблиц, колонок и индексов.
   */
  @Override
  public NamesMap createNamesMap(IDbSpace space) {
    Preconditions.checkNotNull(space, "space must not be null");
    NamesMap.NamesMapBuilder builder = NamesMap.builder();
    for (IDbTable table : space.getTables()) {
      builder.addName(table, nameBeforeCommit(table), nameAfterCommit(table));

      // Индекс, который есть только в source, не переименовывается, если в таблице
      // есть индекс, который есть только в target, с тем же именем до коммита.
      ImmutableListMultimap<SqlIdentifier, IDbIndex> indexesByName =
          Multimaps.index(table.getIndexes(), this::nameBeforeCommit);
      for (IDbIndex dbIndex : table.getIndexes()) {
        SqlIdentifier indexNameBeforeCommit = nameBeforeCommit(dbIndex);
        // Example: a source-only index IX_NO and a non-temporary target-only index IX both key as
        // IX_NO, so the source-only one keeps IX_NO after commit rather than becoming IX_NO_OO.
        if (dbIndex.presentOnlyInSource() && StreamSupport.stream(indexesByName.get(indexNameBeforeCommit))
            .anyMatch(index -> index.presentOnlyInTarget())) {
          builder.addName(dbIndex, indexNameBeforeCommit);
        } else if (globalIndexNames) {
          builder.addName(dbIndex, indexNameBeforeCommit, nameAfterCommit(dbIndex));
        } else {
          addNameForTableObject(builder, table, dbIndex);
        }
      }

      for (IDbColumn dbColumn : table.getColumns()) {
        addNameForTableObject(builder, table, dbColumn);
      }
    }
    return builder.build();
  }

  private void addNameForTableObject(NamesMap.NamesMapBuilder builder, IDbTable table, IDbObject<?> tableObject) {
    if (table.presentOnlyInSource() && tableObject.presentOnlyInSource()) {
      // Таблица и объект есть только в source: имя не меняется.
      builder.addName(tableObject, tableObject.onSource().getName());
    } else if (table.presentOnlyInTarget() && tableObject.presentOnlyInTarget()) {
      // A target-only object in a target-only table also uses its target name before commit,
      // without the _NO suffix.
      builder.addName(tableObject, tableObject.onTarget().getName());
    } else {
      // Mixed presence, such as a source-only column C in a table present on both sides, uses the
      // derived names: C before commit and C_OO after.
      builder.addName(tableObject, nameBeforeCommit(tableObject), nameAfterCommit(tableObject));
    }
  }

  /**
   * Uses the source name if the object is present in source; otherwise the target name, suffixed
   * with _NO unless the object is temporary, so a target-only column C becomes C_NO.
   */
  private SqlIdentifier nameBeforeCommit(IDbObject<?> dbObject) {
    if (dbObject.presentInSource()) {
      return dbObject.onSource().getName();
    } else {
      if (dbObject.isTemporary()) {
        return dbObject.onTarget().getName();
      } else {
        return SqlIdentifier.name(dbObject.onTarget().getName() + "_NO");
      }
    }
  }

  /**
   * Uses the target name when the object is present in target or is temporary; otherwise the
   * source name suffixed with _OO.
   */
  private SqlIdentifier nameAfterCommit(IDbObject<?> dbObject) {
    if (dbObject.presentInTarget() || dbObject.isTemporary()) {
      return dbObject.onTarget().getName();
    } else {
      return SqlIdentifier.name(dbObject.onSource().getName() + "_OO");
    }
  }
}
