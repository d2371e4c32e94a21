/*
 * Builds migration evaluation services for a database space by wrapping a base factory. create
 * turns the space's temporary tables into temporary-row-source mappings. It then hands the base
 * factory a mapping object and a separation service, which turn entities and column ids into table
 * and column names. Target table names get a text prefix so that later lookups can tell them apart
 * from source names. The returned service passes each evaluation to the base service and rewrites
 * the output in two passes. Table references become DbTableReference objects keyed by alias, then
 * column references on those aliases become DbColumnExpression objects; the column pass reads the
 * alias map the table pass filled, so that order is required.
 */
package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.common.Pair;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationMapping;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationService;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationServiceFactory;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationSeparationService;
import com._1c.dmf.migrationbuilder.evaluation.TemporaryRowSourceMapping;
import com._1c.dmf.migrationbuilder.mapping.ColumnDescription;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInModel;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInSource;
import com._1c.dmf.model.BaseCompatibilityMode;
import com._1c.dmf.model.BaseEntitiesModel;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sourceframework.visitor.CloneSqlSourceVisitor;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sqlframework.visitor.CloneSqlVisitor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import java8.util.function.UnaryOperator;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

public class EvaluationServiceFactoryInternal<
        Entity,
        Attribute,
        EntitiesModel extends BaseEntitiesModel<Entity, Attribute>,
        Expression,
        BooleanExpression,
        RowSource,
        ColumnIdInMapping>
        implements IEvaluationServiceFactoryInternal<
        Entity,
        Attribute,
        Expression,
        BooleanExpression,
        RowSource,
        ColumnIdInMapping> {
    /**
     * Added to target table names by getTableNameForTargetEntity and removed again by getDbTable;
     * for example, a target table named DOC is passed around as "(TARGET)DOC".
     */
    private static final String TARGET_TABLE_PREFIX = "(TARGET)";
    /**
     * Does the actual evaluation; this class only supplies it with name mappings and rewrites what
     * its services return.
     */
    private final IMigrationEvaluationServiceFactory<Entity,
            Attribute,
            EntitiesModel,
            Expression,
            BooleanExpression,
            RowSource,
            ColumnIdInMapping> evaluationServiceFactory;
    /**
     * compatibilityMode, sourceModel and targetModel are passed unchanged to every base create
     * call.
     */
    private final BaseCompatibilityMode compatibilityMode;
    private final EntitiesModel sourceModel;
    private final EntitiesModel targetModel;

    public EvaluationServiceFactoryInternal(
            IMigrationEvaluationServiceFactory<Entity,
                    Attribute,
                    EntitiesModel,
                    Expression,
                    BooleanExpression,
                    RowSource,
                    ColumnIdInMapping> evaluationServiceFactory,
            BaseCompatibilityMode compatibilityMode,
            EntitiesModel sourceModel,
            EntitiesModel targetModel) {
        this.evaluationServiceFactory = evaluationServiceFactory;
        this.compatibilityMode = compatibilityMode;
        this.sourceModel = sourceModel;
        this.targetModel = targetModel;
    }

    /**
     * Temporary tables are keyed by the name the changes mapping gives them; Collectors.toMap
     * throws IllegalStateException if two tables get the same name. The mapping, the separation
     * service and the linking wrapper are all bound to the same dbSpace, so the names handed out
     * and the names resolved later refer to one set of tables.
     */
    @Override
    public IMigrationEvaluationService<Expression, BooleanExpression, RowSource, ColumnIdInMapping> create(
            IDbSpace dbSpace,
            IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping> changesModelMapping) {
        var temporaryRowSourceMappings = StreamSupport.stream(dbSpace.getTemporaryTables())
                .collect(Collectors.toMap(
                        changesModelMapping::getNameForTemporaryTable,
                        dbTable -> createTemporaryRowSourceMapping(dbTable, changesModelMapping)));
        var baseEvaluationService = evaluationServiceFactory.create(
                compatibilityMode,
                sourceModel,
                targetModel,
                new MigrationEvaluationMapping(dbSpace, changesModelMapping, temporaryRowSourceMappings),
                new MigrationSeparationService(dbSpace, changesModelMapping));
        return new LinkingEvaluationService(baseEvaluationService, dbSpace);
    }

    /**
     * Builds a table from source-column expression and column id to target column name for one
     * temporary table, under the table's target-side name.
     */
    private TemporaryRowSourceMapping<Expression, ColumnIdInMapping> createTemporaryRowSourceMapping(
            IDbTable dbTable,
            IChangesModelMapping<?, ?, Expression, RowSource, ColumnIdInMapping> changesModelMapping
    ) {
        ImmutableTable.Builder<Expression, ColumnIdInMapping, SqlIdentifier> columnMapping =
                ImmutableTable.builder();
        for (IDbColumn dbColumn : dbTable.getColumns()) {
            // Columns flagged temporary get no entry, so the base service cannot resolve them by
            // expression; ImmutableTable build throws if two kept columns share an expression and
            // column id pair.
            if (!dbColumn.isTemporary()) {
                columnMapping
                        .put(
                                changesModelMapping.getSourceColumnExpression(dbColumn),
                                changesModelMapping.getColumnIdInMapping(dbColumn),
                                dbColumn.onTarget().getName());
            }
        }
        return new TemporaryRowSourceMapping<>(
                dbTable.onTarget().getName(),
                columnMapping.build());
    }

    /**
     * Answers name lookups for the base service; every table name it hands out can be decoded
     * again by getDbTable, which getColumnName depends on.
     */
    private class MigrationEvaluationMapping implements IMigrationEvaluationMapping<Entity, Attribute, Expression, ColumnIdInMapping> {
        private final IDbSpace dbSpace;
        private final IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping> changesModelMapping;
        private final Map<String, TemporaryRowSourceMapping<Expression, ColumnIdInMapping>> temporaryRowSourceMappings;

        private MigrationEvaluationMapping(
                IDbSpace dbSpace,
                IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping> changesModelMapping,
                Map<String, TemporaryRowSourceMapping<Expression, ColumnIdInMapping>> temporaryRowSourceMappings
        ) {
            this.dbSpace = dbSpace;
            this.changesModelMapping = changesModelMapping;
            this.temporaryRowSourceMappings = temporaryRowSourceMappings;
        }

        @Override
        public SqlIdentifier getTableNameForSourceEntity(Entity entity) {
            // The source-side name gets no prefix, which getDbTable reads as the SOURCE position.
            return changesModelMapping.getTableByEntity(DbPosition.SOURCE, entity).onSource().getName();
        }

        @Override
        public SqlIdentifier getTableNameForTargetEntity(Entity entity) {
            // The prefix is added to the bare text of the target-side name, so the result is a new
            // plain identifier rather than the table's own identifier.
            return SqlIdentifier.name(
                    TARGET_TABLE_PREFIX + changesModelMapping.getTableByEntity(DbPosition.TARGET, entity).onTarget().getName().getName());
        }

        @Override
        public SqlIdentifier getColumnName(
                SqlIdentifier tableName,
                ColumnIdInModel<Attribute, ColumnIdInMapping> columnId) {
            // The column is projected on the position that getDbTable derives from where the table
            // is present, not from the prefix alone.
            Pair<DbPosition, IDbTable> positionAndTable = getDbTable(dbSpace, tableName);
            return changesModelMapping.getColumn(positionAndTable.getSecond(), columnId)
                    .projectOn(positionAndTable.getFirst()).getName();
        }

        @Override
        public Map<String, TemporaryRowSourceMapping<Expression, ColumnIdInMapping>> getTemporaryRowSourceMappings() {
            // The same map instance built in create is returned on every call.
            return temporaryRowSourceMappings;
        }
    }

    /**
     * Gives the base service the source separator columns of a table named in either form; only
     * the table from getDbTable is used, and its position is dropped.
     */
    private class MigrationSeparationService implements IMigrationSeparationService<ColumnIdInMapping> {
        private final IDbSpace dbSpace;
        private final IChangesModelMapping<?, ?, Expression, RowSource, ColumnIdInMapping> changesModelMapping;

        private MigrationSeparationService(
                IDbSpace dbSpace,
                IChangesModelMapping<?, ?, Expression, RowSource, ColumnIdInMapping> changesModelMapping
        ) {
            this.dbSpace = dbSpace;
            this.changesModelMapping = changesModelMapping;
        }

        @Override
        public List<SeparatorColumnDescription<ColumnIdInMapping>> getSeparatorList(SqlIdentifier tableName) {
            var dbTable = getDbTable(dbSpace, tableName).getSecond();
            return changesModelMapping.getSourceSeparationInfo(dbTable);
        }
    }

    /**
     * Turns a name produced by MigrationEvaluationMapping back into a table and the position it
     * lives in.
     */
    private static Pair<DbPosition, IDbTable> getDbTable(IDbSpace dbSpace, SqlIdentifier tableName) {
        // Имена таблиц целевой БД передаются с префиксом TARGET_TABLE_PREFIX
        DbPosition position = DbPosition.SOURCE;
        if (tableName.getName().startsWith(TARGET_TABLE_PREFIX)) {
            position = DbPosition.TARGET;
            tableName = SqlIdentifier.name(tableName.getName().substring(TARGET_TABLE_PREFIX.length()));
        }
        var dbTable = dbSpace.getTable(position, tableName);
        // The position is recomputed as the one position the table is present in: getOnlyElement
        // throws NoSuchElementException if there is none and IllegalArgumentException if there are
        // several. So "(TARGET)DOC" is looked up on TARGET and ends up as TARGET only if that
        // table exists on the target side alone.
        position = Iterators.getOnlyElement(RefStreams.of(DbPosition.values()).filter(dbTable::presentIn).iterator());
        return Pair.pair(position, dbTable);
    }

    /**
     * First linking pass; dbTableMap is read after the pass by DbColumnLinker, so one instance
     * must see a whole result before the column pass starts.
     */
    private static class DbTableLinker extends CloneSqlVisitor {
        private final IDbSpace dbSpace;
        private final Map<SqlIdentifier, DbTableReference> dbTableMap = Maps.newHashMap();

        private DbTableLinker(IDbSpace dbSpace) {
            this.dbSpace = dbSpace;
        }

        @Override
        protected TableSource visitTableReference(
                SqlIdentifier visitedAlias,
                VisitedTableDescription<SqlIdentifier> visitedTableDescription) {
            // Caching by alias maps every reference under one alias to the same DbTableReference
            // object; the table name of a later reference under a known alias is not resolved
            // again.
            var result = dbTableMap.get(visitedAlias);
            if (result == null) {
                Pair<DbPosition, IDbTable> positionAndTable =
                        getDbTable(dbSpace, visitedTableDescription.getVisitedTableName());
                result = new DbTableReference(positionAndTable.getFirst(), positionAndTable.getSecond());
                dbTableMap.put(visitedAlias, result);
            }
            return result;
        }
    }

    /**
     * Second linking pass: turns column references whose alias the table pass registered into
     * DbColumnExpression objects bound to the matching IDbColumn.
     */
    private class DbColumnLinker extends SpecialCloneSqlVisitor {
        private final Map<SqlIdentifier, TableSource> dbTableMap;

        private DbColumnLinker(Map<SqlIdentifier, DbTableReference> dbTableMap) {
            // Maps.transformValues returns a lazy view, so visit runs again on each lookup, not
            // once here; the cast in visitColumnSqlExpression needs visiting a DbTableReference to
            // yield a DbTableReference.
            this.dbTableMap = Maps.transformValues(dbTableMap,
                    dbTableReference -> visit((TableSource) dbTableReference));
        }

        @Override
        protected SqlExpression visitColumnSqlExpression(
                SqlIdentifier visitedTableSourceAlias,
                SqlIdentifier visitedName) {
            DbTableReference dbTableReference = (DbTableReference) dbTableMap.get(visitedTableSourceAlias);
            if (dbTableReference != null) {
                DbPosition position = dbTableReference.getPosition();
                // The column is found by name on the side where its table lives, taken from the
                // reference's position.
                return new DbColumnExpression(dbTableReference,
                        dbTableReference.getDbTable().getColumn(position, visitedName));
            } else {
                // Aliases the table pass never registered keep plain column expressions, rebuilt
                // with the same alias and name.
                return SqlExpressions.column(visitedTableSourceAlias, visitedName);
            }
        }
    }

    /**
     * Decorates the base service: SQL and Source results are rewritten so that their tables and
     * columns point at this dbSpace, while column descriptions pass through as they are.
     */
    private class LinkingEvaluationService implements IMigrationEvaluationService<Expression, BooleanExpression, RowSource, ColumnIdInMapping> {
        private final IMigrationEvaluationService<Expression, BooleanExpression, RowSource, ColumnIdInMapping> baseEvaluationService;
        private final IDbSpace dbSpace;

        private LinkingEvaluationService(
                IMigrationEvaluationService<Expression, BooleanExpression, RowSource, ColumnIdInMapping> baseEvaluationService,
                IDbSpace dbSpace) {
            this.baseEvaluationService = baseEvaluationService;
            this.dbSpace = dbSpace;
        }

        @Override
        public EvaluationResult<SqlExpression, TableSource> evaluateSql(
                RowSource rowSource,
                List<BooleanExpression> predicates,
                List<ColumnIdInSource<Expression, ColumnIdInMapping>> expressions
        ) {
            // New linkers for each call keep the alias maps of one evaluation out of another.
            var tableLinker = new DbTableLinker(dbSpace);
            var result = baseEvaluationService.evaluateSql(rowSource, predicates, expressions);
            var tableLinkedResult = linkEvaluationResult(
                    result,
                    tableLinker::visit,
                    tableLinker::visit);
            // Built only after the table pass has run over the whole result, because it takes the
            // alias map that pass filled.
            var columnLinker = new DbColumnLinker(tableLinker.dbTableMap);
            return linkEvaluationResult(
                    tableLinkedResult,
                    columnLinker::visit,
                    columnLinker::visit);
        }

        @Override
        public EvaluationResult<SourceExpression, Source> evaluateSource(
                RowSource rowSource,
                List<BooleanExpression> predicates,
                List<ColumnIdInSource<Expression, ColumnIdInMapping>> expressions
        ) {
            // Runs the same two passes over Source values; CloneSqlSourceVisitor applies the
            // wrapped SQL visitor, so the alias map is read from the inner sqlTableLinker.
            var sqlTableLinker = new DbTableLinker(dbSpace);
            var tableLinker = new CloneSqlSourceVisitor(sqlTableLinker);
            var result = baseEvaluationService.evaluateSource(rowSource, predicates, expressions);
            var tableLinkedResult = linkEvaluationResult(
                    result,
                    tableLinker::visit,
                    tableLinker::visit);
            var sqlColumnLinker = new DbColumnLinker(sqlTableLinker.dbTableMap);
            var columnLinker = new CloneSqlSourceVisitor(sqlColumnLinker);
            return linkEvaluationResult(
                    tableLinkedResult,
                    columnLinker::visit,
                    columnLinker::visit);
        }

        @Override
        public List<ColumnDescription<ColumnIdInSource<Expression, ColumnIdInMapping>>> getSourceColumnDescriptions(
                RowSource rowSource
        ) {
            // Column descriptions hold no SQL to link, so they are delegated as they are.
            return baseEvaluationService.getSourceColumnDescriptions(rowSource);
        }

        /**
         * Applies one pass to every part of a result and rebuilds it; getResultMapping is copied
         * without change.
         */
        private <E, S> EvaluationResult<E, S> linkEvaluationResult(
                EvaluationResult<E, S> evaluationResult,
                UnaryOperator<E> expressionLinker,
                UnaryOperator<S> sourceLinker
        ) {
            // The source is linked first so that, in the table pass, its aliases are registered
            // before the predicate and expressions are visited.
            S linkedSource = sourceLinker.apply(evaluationResult.getEvaluatedSource());
            // A missing predicate stays null, and the linker is never called with null.
            E linkedPredicate = null;
            if (evaluationResult.getPredicate() != null) {
                linkedPredicate = expressionLinker.apply(evaluationResult.getPredicate());
            }
            ImmutableList<E> linkedExpressions = ImmutableList.copyOf(
                    StreamSupport
                            .stream(evaluationResult.getExpressions())
                            .map(expressionLinker)
                            .iterator());
            var linkedSeparatorsBuilder = ImmutableMap.<UUID, E>builder();
            // Separators keep their UUID keys and their iteration order; only the values are
            // linked.
            for (Map.Entry<UUID, E> entry : evaluationResult.getSeparators().entrySet()) {
                linkedSeparatorsBuilder.put(entry.getKey(), expressionLinker.apply(entry.getValue()));
            }
            return new EvaluationResult<>(
                    linkedSource,
                    linkedPredicate,
                    linkedExpressions,
                    evaluationResult.getResultMapping(),
                    linkedSeparatorsBuilder.build());
        }
    }
}
