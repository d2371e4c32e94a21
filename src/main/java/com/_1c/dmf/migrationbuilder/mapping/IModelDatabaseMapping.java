package com._1c.dmf.migrationbuilder.mapping;

import com._1c.dmf.model.BaseCompatibilityMode;

import java.util.Collection;
import java.util.List;

/**
 * Мапинг исходной модели на базу данных.
 */
public interface IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> {
    /**
     * Возвращает описание таблицы для сущности
     *
     * @param entity            целевая сущность
     * @param compatibilityMode режим совместимости, для которого требуется описание
     *
     * @return описание таблицы в базе данных
     */
    TableDescription getTableDescriptionForEntity(Entity entity, BaseCompatibilityMode compatibilityMode);

    /**
     * Возвращает описание колонок сущности
     *
     * @param entity            целевая сущность
     * @param compatibilityMode режим совместимости, для которого требуется описание
     *
     * @return описание колонок сущности
     */
    List<ColumnDescription<ColumnIdInModel<Attribute, ColumnIdInMapping>>> getColumnDescriptions(Entity entity,
            BaseCompatibilityMode compatibilityMode);

    /**
     * Возвращает описания индексов сущности
     *
     * @param entity            целевая сущность
     * @param compatibilityMode режим совместимости, для которого требуется описание
     *
     * @return описание индексов сущности
     */
    Collection<IndexDescription<Attribute, ColumnIdInMapping>> getIndexDescription(Entity entity,
            BaseCompatibilityMode compatibilityMode);
}
