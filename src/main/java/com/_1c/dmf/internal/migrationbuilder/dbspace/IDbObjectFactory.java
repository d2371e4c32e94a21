/*
 * Creates an empty db space and the projections that builders add to it: tables, columns and
 * indexes.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.ColumnDefinition;

/**
 * Фабрика объектов БД.
 */
public interface IDbObjectFactory {
    /**
     * @return новое пустое пространство таблиц БД
     */
    IDbSpace createDbSpace();

    /**
     * @param name имя таблицы
     * @param local является ли таблица локальной
     * @return проекция таблицы
     */
    IDbTableProjection createDbTable(SqlIdentifier name, boolean local);

    /**
     * Создает проекцию невычисляемой колонки.
     *
     * @param name имя колонки
     * @param columnDefinition описание колонки
     * @return проекция колонки
     */
    IDbColumnProjection createDbColumn(SqlIdentifier name, ColumnDefinition columnDefinition);

    /**
     * @param name имя колонки
     * @param columnDefinition описание колонки
     * @param computed является ли колонка вычисляемой
     * @return проекция колонки
     */
    IDbColumnProjection createDbColumn(SqlIdentifier name, ColumnDefinition columnDefinition, boolean computed);

    /**
     * @param name имя индекса
     * @return проекция индекса без колонок, не уникальная и не кластерная
     */
    IDbIndexProjection createDbIndex(SqlIdentifier name);
}
