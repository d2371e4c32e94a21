/*
 * Assembles a prepared migration builder for one changes model and its source and target database
 * mappings, always with two phases in a fixed order. The first phase builds both sides of the
 * database space from the entity models, then adds temporary tables, separator columns, transfers
 * and controls. The second phase reads column definitions and indexes from the live database. When
 * the source and target compatibility modes differ, it also rebuilds the target columns and
 * indexes. Each phase has its own optimizer list, and some entries depend on the database type and
 * the compatibility modes. Fields are fixed at construction and reused by every create call, while
 * phases, merge conditions and the converter are built anew for each call.
 */
package com._1c.dmf.internal.migrationbuilder;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.migrationbuilder.PreparedMigrationBuilder.BuildPhase;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.DbColumnDefinitionsFromDatabase;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.DbColumnsBuilderFromEntitiesModel;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.DbControlsBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.DbIndexesBuilderFromDatabase;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.DbIndexesBuilderFromEntities;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.DbTableGroupsBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.DbTablesBuilderFromEntitiesModel;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.DbTransfersBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.SourceSeparatorColumnsBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.TemporaryTablesBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.TemporaryTablesTransferBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.DbSpaceConverter;
import com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.DbSpaceValidator;
import com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.NamesMapFactory;
import com._1c.dmf.internal.migrationbuilder.mergingconditions.IMergingConditionsFactory;
import com._1c.dmf.internal.migrationbuilder.mergingconditions.MergingConditionsFactory;
import com._1c.dmf.internal.migrationbuilder.optimizers.DeleteColumnsProjectionsOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.EmptyDbTransfersOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.NewColumnsOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.NotUsedTemporaryColumnsOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.ReduceTemporaryColumnsForIntraTableTransfersOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.ReduceTemporaryColumnsOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.RemoveIndexesOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.SimplifyJoinedExpressionsOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.IMergingConditions;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.IdenticalMergingConditions;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.MergeOptimizer;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationServiceFactory;
import com._1c.dmf.migrationbuilder.mapping.IModelDatabaseMapping;
import com._1c.dmf.migrationbuilder.mapping.ISeparationModel;
import com._1c.dmf.migrationbuilder.mapping.ITemporaryRowSourceCollector;
import com._1c.dmf.model.BaseCompatibilityMode;
import com._1c.dmf.model.BaseEntitiesModel;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.sourceframework.ISourceProcessorFactory;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Фабрика построителей миграций {@link IPreparedMigrationBuilder }.
 *
 * @param <Entity> тип сущности.
 * @param <Attribute> тип атрибута.
 * @param <Expression> тип выражения.
 * @param <BooleanExpression> тип логического выражения.
 * @param <RowSource> тип ссылки на строку таблицы.
 * @param <ColumnIdInMapping> тип идентификатора колонки в отображении.
 * @param <EntitiesModel> тип модели сущностей.
 * @param <Migration> тип правила миграции.
 * @param <ChangesModel> тип модели изменений.
 */
public class PreparedMigrationBuilderFactory<Entity, Attribute, Expression, BooleanExpression, RowSource,
        ColumnIdInMapping, EntitiesModel extends BaseEntitiesModel<Entity, Attribute>,
        Migration extends com._1c.dmf.model.changes.Migration<Entity, Attribute, RowSource, BooleanExpression, Expression>,
        ChangesModel extends
                com._1c.dmf.model.changes.ChangesModel<EntitiesModel,
                        Entity, Migration, ? extends Control<RowSource>>>
        implements IPreparedMigrationBuilderFactory<Entity, Attribute, ColumnIdInMapping, ChangesModel> {

    /**
     * The constructor rejects any type outside this set. Within the set, DBENG8 drops
     * NewColumnsOptimizer from the second phase, and POSTGRESQL or H2 turn on global index names.
     */
    private static final Set<DatabaseType> SUPPORTED_DATABASES = ImmutableSet.of(
            DatabaseType.MS_SQL_SERVER,
            DatabaseType.POSTGRESQL,
            DatabaseType.DBENG8,
            DatabaseType.SQLITE,
            DatabaseType.H2
    );

    /**
     * Used both by the second phase's database-reading builders and by the converter of every
     * prepared builder.
     */
    private final ISqlDataSource sqlDataSource;

    private final DatabaseType databaseType;

    private final ISourceProcessorFactory sourceProcessorFactory;
    /**
     * Created here rather than injected, and shared by all builders of every prepared builder this
     * factory makes.
     */
    private final IDbObjectFactory dbObjectFactory;
    /**
     * Asked for merge conditions on every create, always with this factory's database type.
     */
    private final IMergingConditionsFactory mergingConditionsFactory;
    /**
     * Only passed on to SourceSeparatorColumnsBuilder.
     */
    private final ISeparationModel<Entity, RowSource, ChangesModel, ColumnIdInMapping> separationModel;
    /**
     * Wrapped on each create into an internal factory bound to that changes model's source, target
     * and target compatibility mode.
     */
    private final IMigrationEvaluationServiceFactory<
            Entity,
            Attribute,
            EntitiesModel,
            Expression,
            BooleanExpression,
            RowSource,
            ColumnIdInMapping
            > evaluationServiceFactory;
    /**
     * Only passed on to TemporaryTablesBuilder.
     */
    private final ITemporaryRowSourceCollector<
            Expression,
            BooleanExpression,
            RowSource
            > temporaryRowSourceCollector;

    /**
     * Создает фабрику построителей миграций {@link IPreparedMigrationBuilder }.
     *
     * @param sqlDataSource     источник данных, с поддержкой обычных запросов.
     * @param databaseType тип базы данных.
     * @param sourceProcessorFactory фабрика исходных процессоров.
     * @param separationModel модель разделения.
     * @param evaluationServiceFactory фабрика сервиса вычисления значений колонок.
     * @param temporaryRowSourceCollector сборщик ссылок на строки используемых во временных таблицах для вычисления
     *                                    значений.
     */
    public PreparedMigrationBuilderFactory(
            ISqlDataSource sqlDataSource,
            DatabaseType databaseType,
            ISourceProcessorFactory sourceProcessorFactory,
            ISeparationModel<Entity, RowSource, ChangesModel, ColumnIdInMapping> separationModel,
            IMigrationEvaluationServiceFactory<
                    Entity,
                    Attribute,
                    EntitiesModel,
                    Expression,
                    BooleanExpression,
                    RowSource,
                    ColumnIdInMapping
                    > evaluationServiceFactory,
            ITemporaryRowSourceCollector<
                    Expression,
                    BooleanExpression,
                    RowSource
                    > temporaryRowSourceCollector) {
        // All null checks come before the database type check, so a null type fails with
        // NullPointerException rather than IllegalArgumentException.
        checkNotNull(sqlDataSource, "sqlDataSource must not be null");
        checkNotNull(databaseType, "databaseType must not be null");
        checkNotNull(sourceProcessorFactory, "sourceProcessorFactory must not be null");
        checkNotNull(separationModel, "separationModel must not be null");
        checkNotNull(evaluationServiceFactory, "evaluationServiceFactory must not be null");
        checkNotNull(temporaryRowSourceCollector, "temporaryRowSourceCollector must not be null");
        // An unsupported type fails with IllegalArgumentException naming that type.
        checkArgument(SUPPORTED_DATABASES.contains(databaseType), "Database type %s is unsupported", databaseType);
        this.sqlDataSource = sqlDataSource;
        this.databaseType = databaseType;
        this.sourceProcessorFactory = sourceProcessorFactory;
        this.separationModel = separationModel;
        this.evaluationServiceFactory = evaluationServiceFactory;
        this.temporaryRowSourceCollector = temporaryRowSourceCollector;
        // The two helpers below are not constructor parameters, so callers cannot substitute them.
        this.dbObjectFactory = new DbObjectFactory();
        this.mergingConditionsFactory = new MergingConditionsFactory();
    }

    @Override
    public IPreparedMigrationBuilder<Entity> create(
            ChangesModel changesModel,
            IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> sourceMapping,
            IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> targetMapping) {

        checkNotNull(changesModel, "changesModel must not be null");
        checkNotNull(sourceMapping, "sourceMapping must not be null");
        checkNotNull(targetMapping, "targetMapping must not be null");

        // The phase built first is also first in the list given to the builder, and that list
        // order is the run order.
        BuildPhase<IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping>> fromModelOptimization
                = fromModelOptimizationPhase(changesModel, sourceMapping, targetMapping);

        // Merge conditions for the second phase depend on the database type, while the first phase
        // always uses identical merging.
        BuildPhase<IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping>> realChangesOptimization
                = realChangesOptimizationPhase(
                        sqlDataSource,
                        changesModel,
                        targetMapping,
                        mergingConditionsFactory.create(databaseType));

        // True only for POSTGRESQL and H2, and consumed only by NamesMapFactory.
        boolean globalIndexNames = DatabaseType.POSTGRESQL.equals(databaseType)
                || DatabaseType.H2.equals(databaseType);
        // A new converter is built on each call around the shared data source and source processor
        // factory.
        return new PreparedMigrationBuilder<>(
                dbObjectFactory,
                ImmutableList.of(fromModelOptimization,
                        realChangesOptimization),
                new DbSpaceConverter(
                        new DbSpaceValidator(),
                        new NamesMapFactory(globalIndexNames),
                        sourceProcessorFactory,
                        sqlDataSource)
        );
    }

    /**
     * Builds the model-driven first phase. Here both sides are built with the source compatibility
     * mode, and the second phase corrects the target side when the modes differ.
     */
    private BuildPhase<IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping>>
    fromModelOptimizationPhase(
            ChangesModel changesModel,
            IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> sourceMapping,
            IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> targetMapping) {
        // Transfers, temporary tables and controls in this phase all evaluate through the target
        // compatibility mode, even though the position builders below use the source mode.
        IEvaluationServiceFactoryInternal<Entity, Attribute, Expression, BooleanExpression, RowSource, ColumnIdInMapping> internalEvaluationServiceFactory
                = new EvaluationServiceFactoryInternal<>(
                        evaluationServiceFactory,
                        changesModel.getTarget().getCompatibilityMode(),
                        changesModel.getSource(),
                        changesModel.getTarget()
        );
        // Deliberately used for the TARGET position as well. For example, with source mode A and
        // target mode B, target tables, columns and indexes are first built with mode A.
        BaseCompatibilityMode sourceCompatibilityMode = changesModel.getSource()
                .getCompatibilityMode();

        ImmutableList.Builder<IDbSpaceBuilder<IChangesModelMapping<Entity, Attribute, Expression, RowSource,
                ColumnIdInMapping>>> builders = ImmutableList.builder();
        // Order matters: both sides' tables, groups, columns and indexes exist before temporary
        // tables, separator columns, transfers, temporary table transfers and controls are added
        // on top of them.
        builders.addAll(
                dbSpacePositionBuilders(
                        DbPosition.SOURCE,
                        sourceCompatibilityMode,
                        changesModel.getSource(),
                        changesModel.getSourceEntityRelations(),
                        sourceMapping
                )
        ).addAll(
                dbSpacePositionBuilders(
                        DbPosition.TARGET,
                        sourceCompatibilityMode,
                        changesModel.getTarget(),
                        changesModel.getTargetEntityRelations(),
                        targetMapping
                )
        ).add(
                new TemporaryTablesBuilder<>(
                        changesModel,
                        dbObjectFactory,
                        internalEvaluationServiceFactory,
                        temporaryRowSourceCollector
                )
        ).add(
                new SourceSeparatorColumnsBuilder<>(changesModel, dbObjectFactory, separationModel)
        ).add(
                new DbTransfersBuilder<>(changesModel, internalEvaluationServiceFactory)
        ).add(
                new TemporaryTablesTransferBuilder<>(internalEvaluationServiceFactory)
        ).add(
                new DbControlsBuilder<>(changesModel.getControls(), internalEvaluationServiceFactory)
        );

        // Base optimizers run first, then merging under identical conditions. Source-side indexes
        // are always removed in this phase.
        ImmutableList.Builder<IDbSpaceOptimizer> optimizers = ImmutableList.<IDbSpaceOptimizer>builder()
                .addAll(baseOptimizers())
                .add(new MergeOptimizer(new IdenticalMergingConditions()))
                .add(new RemoveIndexesOptimizer(DbPosition.SOURCE));

        // With source mode A and target mode B, the target indexes and column projections built
        // with mode A are dropped here, so the second phase can rebuild them with mode B.
        if (!sourceCompatibilityMode.equals(changesModel.getTarget().getCompatibilityMode())) {
            optimizers.add(new RemoveIndexesOptimizer(DbPosition.TARGET));
            optimizers.add(new DeleteColumnsProjectionsOptimizer(DbPosition.TARGET));
        }
        return new BuildPhase<>(builders.build(), optimizers.build());
    }

    /**
     * Returns four builders for one side in a fixed order: tables, table groups, columns and
     * indexes. The groups and columns builders therefore run after that side's tables exist.
     */
    private ImmutableList<IDbSpaceBuilder<IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping>>>
    dbSpacePositionBuilders(
                        DbPosition position,
                        BaseCompatibilityMode compatibilityMode,
                        EntitiesModel entitiesModel,
                        ImmutableSet<ImmutableSet<Entity>> entityGroups,
                        IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> modelDatabaseMapping) {
        return ImmutableList.of(
                new DbTablesBuilderFromEntitiesModel(
                        position,
                        entitiesModel,
                        compatibilityMode,
                        dbObjectFactory,
                        modelDatabaseMapping
                ),
                new DbTableGroupsBuilder(position, entityGroups),
                new DbColumnsBuilderFromEntitiesModel(
                        position,
                        entitiesModel,
                        compatibilityMode,
                        dbObjectFactory,
                        modelDatabaseMapping
                ),
                new DbIndexesBuilderFromEntities(
                        position,
                        entitiesModel,
                        compatibilityMode,
                        dbObjectFactory,
                        modelDatabaseMapping
                ));
    }

    /**
     * Builds the second phase from the live database. The data source parameter receives the same
     * instance as the field.
     */
    private BuildPhase<IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping>>
    realChangesOptimizationPhase(
            ISqlDataSource sqlDataSource,
            ChangesModel changesModel,
            IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> targetMapping, IMergingConditions mergingConditions) {

        ImmutableList.Builder<IDbSpaceBuilder<IChangesModelMapping<Entity, Attribute, Expression, RowSource,
                        ColumnIdInMapping>>> builders = ImmutableList.builder();

        // The database readers come first, so any target columns and indexes rebuilt below are
        // added after the actual database definitions are in the space.
        builders
                .add(new DbColumnDefinitionsFromDatabase<>(sqlDataSource))
                .add(new DbIndexesBuilderFromDatabase<>(sqlDataSource, dbObjectFactory));

        BaseCompatibilityMode targetCompatibilityMode = changesModel.getTarget().getCompatibilityMode();
        // This is the same condition as in the first phase. In the example with modes A and B, the
        // target columns and indexes are built again here with mode B.
        if (!targetCompatibilityMode.equals(changesModel.getSource().getCompatibilityMode())) {
            builders.add(new DbColumnsBuilderFromEntitiesModel<>(
                    DbPosition.TARGET,
                    changesModel.getTarget(),
                    targetCompatibilityMode,
                    dbObjectFactory,
                    targetMapping)
            );
            builders.add(new DbIndexesBuilderFromEntities<>(
                    DbPosition.TARGET,
                    changesModel.getTarget(),
                    targetCompatibilityMode,
                    dbObjectFactory,
                    targetMapping));
        }



        // Each phase gets its own instances of the base optimizers from baseOptimizers.
        ImmutableList.Builder<IDbSpaceOptimizer> optimizers = ImmutableList.<IDbSpaceOptimizer>builder()
                .addAll(baseOptimizers());
        // For DBENG8 the list becomes base optimizers, merge, unused temporary columns,
        // intra-table reduction and empty transfers; every other supported type also gets
        // NewColumnsOptimizer before merging.
        if (!DatabaseType.DBENG8.equals(databaseType)) {
            optimizers.add(new NewColumnsOptimizer());
        }
        // Empty transfer removal comes last, after merging and the temporary column reductions
        // have run.
        optimizers
                .add(new MergeOptimizer(mergingConditions))
                .add(new NotUsedTemporaryColumnsOptimizer())
                .add(new ReduceTemporaryColumnsForIntraTableTransfersOptimizer())
                .add(new EmptyDbTransfersOptimizer());
        return new BuildPhase<>(builders.build(), optimizers.build());
    }

    /**
     * Returns new instances on each call, in a fixed order: temporary column reduction before
     * simplification of joined expressions.
     */
    private ImmutableList<IDbSpaceOptimizer> baseOptimizers() {
        return ImmutableList.<IDbSpaceOptimizer>builder()
                .add(new ReduceTemporaryColumnsOptimizer())
                .add(new SimplifyJoinedExpressionsOptimizer())
                .build();
    }
}
