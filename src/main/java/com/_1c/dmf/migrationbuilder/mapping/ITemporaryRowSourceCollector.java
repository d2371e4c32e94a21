package com._1c.dmf.migrationbuilder.mapping;

import java.util.Map;

/**
 * Сборщик временных таблиц, определённых в запросе, выражении или предикате.
 */
public interface ITemporaryRowSourceCollector<Expression, BooleanExpression, RowSource> {
    /**
     * Возвращает словарь имя_временной_таблицы -> запрос, в котором эта таблица определена.
     *
     * @param rowSource запрос
     *
     * @return мапинг имени временной таблицы на запрос, в котором она определена.
     */
    Map<String, RowSource> collectFromRowSource(RowSource rowSource);

    /**
     * Возвращает словарь имя_временной_таблицы -> запрос, в котором эта таблица определена.
     *
     * @param expression выражение
     *
     * @return мапинг имени временной таблицы на запрос, в котором она определена.
     */

    Map<String, RowSource> collectFromExpression(Expression expression);

    /**
     * Возвращает словарь имя_временной_таблицы -> запрос, в котором эта таблица определена.
     *
     * @param expression логическое выражение
     *
     * @return мапинг имени временной таблицы на запрос, в котором она определена.
     */

    Map<String, RowSource> collectFromBooleanExpression(BooleanExpression expression);
}
