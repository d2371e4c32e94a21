/*
 * Turns the host's row sources, filters and expressions into the two forms the migration builder
 * runs: SQL over one table, or a Source projection. Both evaluate methods first resolve the row
 * source to a Table, which pairs a table name with a column lookup. For a temporary row source
 * that lookup reads the temporary mapping; for entity row sources it asks the evaluation mapping
 * by model column id. Column expressions, the AND-joined filter predicate and the separator
 * columns listed by the separation service are then built over that table.
 * getSourceColumnDescriptions lists the ID column and the attributes of the entity behind a row
 * source.
 */
package com._1c.dmf.migrationbuilder.example;

import static com._1c.dmf.migrationbuilder.example.ModelDatabaseMapping.VALUE;

import com._1c.dmf.common.evaluation.UnsupportedEvaluableException;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationMapping;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationService;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationSeparationService;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationSeparationService.SeparatorColumnDescription;
import com._1c.dmf.migrationbuilder.evaluation.TemporaryRowSourceMapping;
import com._1c.dmf.migrationbuilder.example.Expression.Attr;
import com._1c.dmf.migrationbuilder.example.Expression.Const;
import com._1c.dmf.migrationbuilder.example.Expression.Server;
import com._1c.dmf.migrationbuilder.example.Expression.Service;
import com._1c.dmf.migrationbuilder.example.RowSource.EntityRows;
import com._1c.dmf.migrationbuilder.example.RowSource.TargetRows;
import com._1c.dmf.migrationbuilder.example.RowSource.TemporaryRows;
import com._1c.dmf.migrationbuilder.mapping.ColumnDescription;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInModel;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInSource;
import com._1c.dmf.model.ServiceKind;
import com._1c.dmf.model.migration.ResultMapping;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.SqlOperators;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The host's evaluation service. A row source reads one table: an entity's source or target table,
 * or the temporary table of a named sub-query. Its columns are found through the migration
 * builder's evaluation mapping, its separators through the separation service. The SQL form is a
 * table with column expressions over it; the Source form projects the same values, plus the
 * separators, under the name {@code row_source}.
 */
final class EvaluationService implements IMigrationEvaluationService<Expression, Filter, RowSource, String> {

    /**
     * Every column of the Source form is read through this one name, which labels the projection
     * built in evaluateSource.
     */
    private static final SourceIdentifier ROW_SOURCE = SourceIdentifier.sourceName("row_source");

    /**
     * Chooses the column definitions of attributes in getSourceColumnDescriptions; the source
     * model serves EntityRows and the target model serves TargetRows.
     */
    private final CompatibilityMode compatibilityMode;
    private final EntitiesModel sourceModel;
    private final EntitiesModel targetModel;
    private final IMigrationEvaluationMapping<Entity, Attribute, Expression, String> mapping;
    private final IMigrationSeparationService<String> separationService;

    EvaluationService(CompatibilityMode compatibilityMode, EntitiesModel sourceModel, EntitiesModel targetModel,
            IMigrationEvaluationMapping<Entity, Attribute, Expression, String> mapping,
            IMigrationSeparationService<String> separationService) {
        this.compatibilityMode = compatibilityMode;
        this.sourceModel = sourceModel;
        this.targetModel = targetModel;
        this.mapping = mapping;
        this.separationService = separationService;
    }

    @Override
    public EvaluationResult<SqlExpression, TableSource> evaluateSql(RowSource rowSource, List<Filter> where,
            List<ColumnIdInSource<Expression, String>> columns) {
        // Each requested column becomes one SqlExpression, in the order of columns; a Server
        // expression makes this throw UnsupportedEvaluableException, since the SQL form cannot
        // compute it.
        Table table = table(rowSource);
        List<SqlExpression> expressions = new ArrayList<>();
        for (ColumnIdInSource<Expression, String> column : columns) {
            expressions.add(table.sql(column.getExpression(), column.getIdInMapping()));
        }
        // Separators are keyed by separator id, kept in the order the separation service lists
        // them, and read straight from the table's separator column.
        Map<UUID, SqlExpression> separators = new LinkedHashMap<>();
        for (SeparatorColumnDescription<String> separator : separationService.getSeparatorList(table.name)) {
            separators.put(separator.getSeparatorId(), SqlExpressions.column(table.name, separator.getColumnName()));
        }
        // An empty where list gives a null predicate.
        return new EvaluationResult<>(SqlOperators.table(table.name), table.predicate(where), expressions, null,
                separators);
    }

    @Override
    public EvaluationResult<SourceExpression, Source> evaluateSource(RowSource rowSource, List<Filter> where,
            List<ColumnIdInSource<Expression, String>> columns) {
        // Columns get positional names c0, c1 and so on: with three columns the projection holds
        // c0, c1, c2, each outer expression reads row_source.cN, and titles maps each cN to the
        // text of its expression.
        Table table = table(rowSource);
        List<SourceIdentifier> names = new ArrayList<>();
        List<SourceExpression> projected = new ArrayList<>();
        List<SourceExpression> expressions = new ArrayList<>();
        Map<String, String> titles = new LinkedHashMap<>();
        for (ColumnIdInSource<Expression, String> column : columns) {
            // names.size() is read before add, so each name's index equals the column's position
            // in columns.
            SourceIdentifier name = SourceIdentifier.sourceName("c" + names.size());
            names.add(name);
            // Unlike evaluateSql, this form can compute Server expressions, because table.source
            // turns them into Source function calls.
            projected.add(table.source(column.getExpression(), column.getIdInMapping()));
            expressions.add(SourceExpressions.column(ROW_SOURCE, name));
            titles.put(name.getName(), String.valueOf(column.getExpression()));
        }
        Map<UUID, SourceExpression> separators = new LinkedHashMap<>();
        for (SeparatorColumnDescription<String> separator : separationService.getSeparatorList(table.name)) {
            // Separators are projected under their own column names after the cN columns, so the
            // projection has one column per requested column plus one per separator.
            SourceIdentifier name = SourceIdentifier.sourceName(separator.getColumnName().getName());
            names.add(name);
            projected.add(SourceExpressions.sql(SqlExpressions.column(table.name, separator.getColumnName())));
            separators.put(separator.getSeparatorId(), SourceExpressions.column(ROW_SOURCE, name));
        }
        Source source = Sources.projectionSource(ROW_SOURCE, Sources.tableSource(SqlOperators.table(table.name)),
                Sources.orderedColumns(names, projected));
        SqlExpression predicate = table.predicate(where);
        // With an empty where list the predicate stays null and is passed on as no condition
        // rather than wrapped.
        return new EvaluationResult<>(source, predicate == null ? null : SourceExpressions.booleanSql(predicate),
                expressions, ResultMapping.resultMapping(titles), separators);
    }

    @Override
    public List<ColumnDescription<ColumnIdInSource<Expression, String>>> getSourceColumnDescriptions(
            RowSource rowSource) {
        // A temporary row source takes its descriptions from its base, recursively, so nested
        // sub-queries unwrap until an entity or target row source; column names then come from
        // that base entity's table.
        if (rowSource instanceof TemporaryRows) {
            return getSourceColumnDescriptions(((TemporaryRows) rowSource).base());
        }
        Table table = table(rowSource);
        // Any row source that is not EntityRows here is cast to TargetRows.
        Entity entity = rowSource instanceof EntityRows
                ? ((EntityRows) rowSource).entity()
                : ((TargetRows) rowSource).entity();
        EntitiesModel model = rowSource instanceof EntityRows ? sourceModel : targetModel;
        List<ColumnDescription<ColumnIdInSource<Expression, String>>> result = new ArrayList<>();
        // The ID service column comes first with the fixed ID definition, followed by one column
        // per attribute in model order; for example CUSTOMER with NAME and ACTIVE yields ID, NAME,
        // ACTIVE.
        Expression id = new Service(ServiceKind.ID);
        result.add(new ColumnDescription<>(new ColumnIdInSource<>(VALUE, id), table.column(id, VALUE),
                CompatibilityMode.ID_DEFINITION));
        for (Attribute attribute : model.getEntityAttributes(entity)) {
            Expression value = new Attr(attribute);
            result.add(new ColumnDescription<>(new ColumnIdInSource<>(VALUE, value), table.column(value, VALUE),
                    compatibilityMode.definition(attribute)));
        }
        return result;
    }

    private Table table(RowSource rowSource) {
        if (rowSource instanceof TemporaryRows) {
            // The sub-query's name must be present in the temporary mappings; a missing column
            // fails with a message naming the row source and the expression.
            TemporaryRowSourceMapping<Expression, String> temporary =
                    mapping.getTemporaryRowSourceMappings().get(((TemporaryRows) rowSource).name());
            return new Table(temporary.getTableName(), (expression, id) -> Objects.requireNonNull(
                    temporary.getColumnMapping().get(expression, id),
                    () -> rowSource + " has no column " + expression));
        }
        // Source and target entities resolve to tables through different mapping calls, so one
        // entity may read a different table on each side.
        SqlIdentifier name = rowSource instanceof EntityRows
                ? mapping.getTableNameForSourceEntity(((EntityRows) rowSource).entity())
                : mapping.getTableNameForTargetEntity(((TargetRows) rowSource).entity());
        // The lookup captures the table name, so columns are resolved within this table only.
        return new Table(name, (expression, id) -> mapping.getColumnName(name, columnId(expression, id)));
    }

    /**
     * Only Attr and Service expressions name model columns; Table.sql handles Const and Server
     * before calling the lookup, so from there only these two arrive, and anything else is
     * rejected here.
     */
    private static ColumnIdInModel<Attribute, String> columnId(Expression expression, String id) {
        if (expression instanceof Attr) {
            return new ColumnIdInModel<>(((Attr) expression).attribute(), id);
        } else if (expression instanceof Service) {
            return new ColumnIdInModel<Attribute, String>(((Service) expression).kind(), id);
        }
        throw new IllegalArgumentException("Not a column: " + expression);
    }

    /**
     * Finds the column that holds the value of an attribute or service expression.
     */
    private interface ColumnNames {
        SqlIdentifier of(Expression expression, String id);
    }

    /**
     * The one table a row source reads, known by its name, which is also its alias.
     */
    private static final class Table {
        /**
         * The name serves both as the table read and as the qualifier of every column expression
         * built over it.
         */
        private final SqlIdentifier name;
        private final ColumnNames columnNames;

        private Table(SqlIdentifier name, ColumnNames columnNames) {
            this.name = name;
            this.columnNames = columnNames;
        }

        SqlIdentifier column(Expression expression, String id) {
            return columnNames.of(expression, id);
        }

        /**
         * Const becomes a typed constant, Server is rejected, and Attr or Service becomes a column
         * reference qualified by the table name.
         */
        SqlExpression sql(Expression expression, String id) {
            if (expression instanceof Const) {
                return SqlExpressions.constant(((Const) expression).sqlType(), ((Const) expression).value());
            } else if (expression instanceof Server) {
                throw new UnsupportedEvaluableException("SQL cannot compute " + expression);
            }
            return SqlExpressions.column(name, column(expression, id));
        }

        /**
         * Nested Server expressions unwrap recursively: Server(f, Server(g, Attr)) becomes
         * f(g(column)), and the innermost non-Server part goes through sql.
         */
        SourceExpression source(Expression expression, String id) {
            if (expression instanceof Server) {
                Server server = (Server) expression;
                return SourceExpressions.function(server.function(), List.of(source(server.argument(), id)));
            }
            return SourceExpressions.sql(sql(expression, id));
        }

        /**
         * Filters are joined left-nested, so three filters give ((f1 AND f2) AND f3); both sides
         * of each equality use the VALUE column id, and a Server on either side throws.
         */
        SqlExpression predicate(List<Filter> where) {
            SqlExpression result = null;
            for (Filter filter : where) {
                SqlExpression equality = SqlExpressions.eq(sql(filter.left(), VALUE), sql(filter.right(), VALUE));
                result = result == null ? equality : SqlExpressions.and(result, equality);
            }
            return result;
        }
    }
}
