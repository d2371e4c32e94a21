package com._1c.dmf.migrationbuilder.mapping;

import java.util.List;

/**
 * Модель разделения источника/приемника
 *
 * @param <Entity>            тип сущности
 * @param <RowSource>         тип запроса
 * @param <ChangesModel>      тип модели изменений
 * @param <ColumnIdInMapping> тип идентификатора в мапинге
 */
public interface ISeparationModel<Entity, RowSource,
        ChangesModel extends com._1c.dmf.model.changes.ChangesModel<?, Entity, ?, ?>, ColumnIdInMapping> {
    /**
     * Возвращает список разделителей для исходной сущности
     *
     * @param sourceEntity  Исходная сущность
     * @param changesModel  Модель изменений
     *
     * @return список описаний разделителей для исходной сущности
     */
    List<ColumnDescription<SeparatorColumnId<ColumnIdInMapping>>> getSeparatorsForSourceEntity(Entity sourceEntity,
            ChangesModel changesModel);

    /**
     * Возвращает список разделителей для целевой сущности
     *
     * @param targetEntity Целевая сущность
     * @param changesModel Модель изменений
     *
     * @return список описаний разделителей для целевой сущности
     */
    List<ColumnDescription<SeparatorColumnId<ColumnIdInMapping>>> getSeparatorsForTargetEntity(Entity targetEntity,
            ChangesModel changesModel);

    /**
     * Возвращает список разделителей для временного запроса
     *
     * @param rowSource    запрос
     * @param changesModel Модель изменений
     *
     * @return список описаний разделителей для запроса
     */
    List<ColumnDescription<SeparatorColumnId<ColumnIdInMapping>>> getSeparatorsForTemporaryRowSource(
            RowSource rowSource, ChangesModel changesModel);
}
