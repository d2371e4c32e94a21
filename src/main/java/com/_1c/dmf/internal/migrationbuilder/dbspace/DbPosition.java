/*
 * The two sides of a migration that an object of the db space can be present in. The declaration
 * order is the order in which IDbObject.getProjections lists projections.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

/**
 * Расположение объекта БД.
 */
public enum DbPosition {
    /**
     * Исходное состояние (до миграции).
     */
    SOURCE,
    /**
     * Целевое состояние (после миграции).
     */
    TARGET
}
