/*
 * Derives the names every table, column and index of a db space has before and after commit.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;

/**
 * Создает карты имен {@link NamesMap}.
 */
public interface INamesMapFactory {
  /**
   * @param space пространство таблиц БД
   * @return имена всех таблиц, колонок и индексов до и после коммита
   */
  NamesMap createNamesMap(IDbSpace space);
}
