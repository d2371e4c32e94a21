package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.migrationbuilder.mapping.IModelDatabaseMapping;

/**
 * Фабрика для {@link IPreparedMigrationBuilder}.
 *
 * @param <Entity> - тип сущности метамодели
 * @param <Attribute> - тип атрибута метамодели
 * @param <ColumnIdInMapping> - тип идентификатора колонки в маппинге
 * @param <ChangesModel> - тип модели изменений
 */
public interface IPreparedMigrationBuilderFactory<
        Entity,
        Attribute,
        ColumnIdInMapping,
        ChangesModel extends com._1c.dmf.model.changes.ChangesModel<?, Entity, ?, ?>> {

    /**
     * Создает билдер для генерации миграции на основании переданных данных.
     *
     * @param changesModel - модель изменений (сгенерированная ранее, с проинициализированными данными в маппинге)
     * @param sourceMapping - маппинг исходной модели
     * @param targetMapping - маппинг целевой модели
     * @return подготовленный мигратор
     */
    IPreparedMigrationBuilder<Entity> create(
            ChangesModel changesModel,
            IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> sourceMapping,
            IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> targetMapping);
}
