package com._1c.dmf.migrationbuilder.evaluation;

import com._1c.dmf.migrationbuilder.mapping.ColumnDescription;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInSource;
import com._1c.dmf.model.migration.ResultMapping;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Генератор SQL кода по метаданным и мапингу.
 */
public interface IMigrationEvaluationService<Expression, BooleanExpression, RowSource, ColumnIdInMapping> {

    /**
     * Генератор SQL кода по метаданным и мапингу.
     *
     * @param rowSource  запрос
     * @param where      фильтр
     * @param separators разделители, которые должны присутствовать в результате
     *
     * @return результат трансформации
     */
    EvaluationResult<SqlExpression, TableSource> evaluateSql(RowSource rowSource,
            List<BooleanExpression> where,
            List<ColumnIdInSource<Expression, ColumnIdInMapping>> separators);

    /**
     * Генератор Source трансформации
     *
     * @param rowSource  исходный запрос
     * @param where      фильтр
     * @param separators разделители, которые должны присутствовать в результате
     *
     * @return результат трансформации
     */
    EvaluationResult<SourceExpression, Source> evaluateSource(RowSource rowSource,
            List<BooleanExpression> where, List<ColumnIdInSource<Expression, ColumnIdInMapping>> separators);

    /**
     * Возвращает описание колонок в источнике
     *
     * @param rowSource исходный запрос
     *
     * @return описание колонок в источнике
     */
    List<ColumnDescription<ColumnIdInSource<Expression, ColumnIdInMapping>>> getSourceColumnDescriptions(
            RowSource rowSource);


    /**
     * Результат трансформации
     *
     * @param <ResultExpression> выражение результата (разное для SQL и Source)
     * @param <ResultSource>     источник результата (разный для SQL и Source)
     */
    class EvaluationResult<ResultExpression, ResultSource> {
        /**
         * Same type as the expressions, so SQL and Source results share this holder unchanged.
         */
        private final ResultSource evaluatedSource;
        private final ResultExpression predicate;
        private final ImmutableList<ResultExpression> expressions;
        private final ImmutableMap<UUID, ResultExpression> separators;
        private final ResultMapping resultMapping;


        /**
         * Separators default to an empty map, never null, so getSeparators can be iterated without
         * a check.
         */
        public EvaluationResult(ResultSource evaluatedSource, @Nullable ResultExpression predicate,
                List<ResultExpression> expressions, @Nullable ResultMapping resultMapping) {
            this(evaluatedSource, predicate, expressions, resultMapping, ImmutableMap.of());
        }

        /**
         * Lists and maps are copied into immutable collections, so later changes by the caller do
         * not reach this result; Guava copies reject null elements, keys and values.
         */
        public EvaluationResult(ResultSource evaluatedSource, @Nullable ResultExpression predicate,
                List<ResultExpression> expressions, @Nullable ResultMapping resultMapping,
                Map<UUID, ResultExpression> separators) {
            this.evaluatedSource = evaluatedSource;
            // May be null when there is no filter; callers must check getPredicate before use.
            this.predicate = predicate;
            this.expressions = ImmutableList.copyOf(expressions);
            // May be null, although getResultMapping is not marked nullable.
            this.resultMapping = resultMapping;
            // Keyed by separator UUID, so each separator yields at most one expression.
            this.separators = ImmutableMap.copyOf(separators);
        }

        public ResultSource getEvaluatedSource() {
            return evaluatedSource;
        }

        @Nullable
        public ResultExpression getPredicate() {
            return predicate;
        }

        public ImmutableList<ResultExpression> getExpressions() {
            return expressions;
        }

        public ResultMapping getResultMapping() {
            return resultMapping;
        }

        public ImmutableMap<UUID, ResultExpression> getSeparators() {
            return separators;
        }
    }
}
