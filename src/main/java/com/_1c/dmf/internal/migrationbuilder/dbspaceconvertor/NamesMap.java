/*
 * Holds an immutable mapping from database objects to their names before and after commit. It is
 * filled once through NamesMapBuilder and then only read. Lookups reject null or unknown objects
 * with exceptions rather than returning null, so every object asked about must have been added to
 * the builder.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Содержит имена всех таблиц, колонок и индексов до и после коммита.
 */
public class NamesMap {

  /**
   * This is the only way to build a map, since the constructor is private.
   */
  public static NamesMapBuilder builder() {
    return new NamesMapBuilder();
  }

  private final ImmutableMap<IDbObject<?>, NamePair> namesMap;

  private NamesMap(ImmutableMap<IDbObject<?>, NamePair> namesMap) {
    Preconditions.checkNotNull(namesMap, "namesMap must not be null");
    this.namesMap = namesMap;
  }

  /**
   * Возвращает имя, которое должно быть у dbObject до коммита.
   */
  public SqlIdentifier beforeCommit(IDbObject<?> dbObject) {
    Preconditions.checkNotNull(dbObject, "dbObject must not be null");
    Preconditions.checkArgument(
        namesMap.containsKey(dbObject),
        "This names map does not contain dbObject \"%s\"",
        dbObject);
    // The pair cannot be missing here because the check above rejects unknown keys with
    // IllegalArgumentException.
    return namesMap.get(dbObject).beforeCommitName;
  }

  /**
   * Возвращает имя, которое должно быть у dbObject после коммита.
   */
  public SqlIdentifier afterCommit(IDbObject<?> dbObject) {
    Preconditions.checkNotNull(dbObject, "dbObject must not be null");
    Preconditions.checkArgument(
        namesMap.containsKey(dbObject),
        "This names map does not contain dbObject \"%s\"",
        dbObject);
    return namesMap.get(dbObject).afterCommitName;
  }

  /**
   * Возвращает {@code true}, если имена dbObject до и после коммита различаются,
   * и {@code false} в противном случае.
   */
  public boolean renameNeeded(IDbObject<?> dbObject) {
    Preconditions.checkNotNull(dbObject, "dbObject must not be null");
    Preconditions.checkArgument(
        namesMap.containsKey(dbObject),
        "This names map does not contain dbObject \"%s\"",
        dbObject);
    NamePair pair = namesMap.get(dbObject);
    // Identifiers are compared with equals, so objects added through the single-name addName
    // always give false here.
    return !pair.beforeCommitName.equals(pair.afterCommitName);
  }

  /**
   * Both names are mandatory, so a null name fails during addName rather than at a later lookup.
   */
  private static class NamePair {

    public final SqlIdentifier beforeCommitName;
    public final SqlIdentifier afterCommitName;

    private NamePair(SqlIdentifier beforeCommitName, SqlIdentifier afterCommitName) {
      Preconditions.checkNotNull(beforeCommitName, "beforeCommitName must not be null");
      Preconditions.checkNotNull(afterCommitName, "afterCommitName must not be null");
      this.beforeCommitName = beforeCommitName;
      this.afterCommitName = afterCommitName;
    }
  }

  public static class NamesMapBuilder {
    private final ImmutableMap.Builder<IDbObject<?>, NamePair> mapBuilder =
        ImmutableMap.builder();

    private NamesMapBuilder() {

    }

    /**
     * A duplicate dbObject is not rejected here; ImmutableMap.Builder throws only when build is
     * called.
     */
    public NamesMapBuilder addName(
        IDbObject<?> dbObject,
        SqlIdentifier beforeCommitName,
        SqlIdentifier afterCommitName) {
      Preconditions.checkNotNull(dbObject, "dbObject must not be null");
      mapBuilder.put(dbObject, new NamePair(beforeCommitName, afterCommitName));
      return this;
    }

    /**
     * Registers an object whose name stays the same across the commit, so renameNeeded returns
     * false for it.
     */
    public NamesMapBuilder addName(IDbObject<?> dbObject, SqlIdentifier name) {
      Preconditions.checkNotNull(dbObject, "dbObject must not be null");
      return addName(dbObject, name, name);
    }

    /**
     * Each call creates a new map from everything added so far, and the builder stays usable
     * afterwards.
     */
    public NamesMap build() {
      return new NamesMap(mapBuilder.build());
    }
  }
}
