package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;

/**
 * Step run after both models and their mapping exist; it may add tables to the db space.
 */
public interface IDbSpaceBuilder<ChangesModelMapping extends IChangesModelMapping<?, ?, ?, ?, ?>> {
    /**
     * Метод вызывается после того, как были созданы оба бд модели (исходная и целевая),
     * а также проведен их маппинг.
     *
     * @param dbSpace - пространство таблиц БД в его текущем состоянии после создания совоокупных таблиц БД
     *                из соответствующих сущностей данных моделей
     * @param changesModelMapping - маппинг модели изменений
     */
    void build(IDbSpace dbSpace, ChangesModelMapping changesModelMapping);
}
