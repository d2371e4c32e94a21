/*
 * Step run after the builders of a build phase: it rewrites the db space in place, for example by
 * merging tables or dropping columns and transfers that are not needed.
 */
package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;

/**
 * Оптимизатор пространства таблиц БД.
 */
public interface IDbSpaceOptimizer {
    /**
     * Оптимизирует пространство таблиц БД, изменяя его на месте.
     *
     * @param dbSpace пространство таблиц БД
     */
    void optimize(IDbSpace dbSpace);
}
