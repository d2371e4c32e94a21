/*
 * Builds a migration model by delegating to a prepared builder that is created anew for each call
 * from the constructor's dependencies. It then logs how long the build took, along with counts
 * taken from the resulting model. The result is returned unchanged, so the metrics only affect
 * logging.
 */
package com._1c.dmf.migrationbuilder;

import com._1c.chassis.gears.time.StopWatch;
import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.migrationbuilder.IPreparedMigrationBuilderFactory;
import com._1c.dmf.internal.migrationbuilder.PreparedMigrationBuilderFactory;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationServiceFactory;
import com._1c.dmf.migrationbuilder.mapping.IModelDatabaseMapping;
import com._1c.dmf.migrationbuilder.mapping.ISeparationModel;
import com._1c.dmf.migrationbuilder.mapping.ITemporaryRowSourceCollector;
import com._1c.dmf.model.BaseEntitiesModel;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.migration.DataTransfer;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.sourceframework.ISourceProcessorFactory;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.common.base.Preconditions;

import java.util.Map;

import java8.util.Maps;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link IMigrationBuilder}.
 *
 * @see IMigrationBuilder
 */
public class MigrationBuilder<
    Entity,
        Attribute,
        Expression,
        BooleanExpression,
        RowSource,
        ColumnIdInMapping,
        EntitiesModel extends BaseEntitiesModel<Entity, Attribute>,
        Migration extends com._1c.dmf.model.changes.Migration<
                    Entity, Attribute, RowSource, BooleanExpression, Expression
                >,
        ChangesModel extends com._1c.dmf.model.changes.ChangesModel<
                    EntitiesModel, Entity, Migration, ? extends Control<RowSource>
                >
> implements IMigrationBuilder<ChangesModel, Entity, Attribute, ColumnIdInMapping> {

    /**
     * Uses a fixed logger name instead of the class name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("DMF.MigrationBuilder");

    /**
     * Created once in the constructor and shared by all buildMigration calls.
     */
    private final IPreparedMigrationBuilderFactory<Entity, Attribute, ColumnIdInMapping, ChangesModel> factory;

    public MigrationBuilder(ISqlDataSource sqlDataSource, DatabaseType databaseType,
            ISourceProcessorFactory sourceProcessorFactory,
            ISeparationModel<Entity, RowSource, ChangesModel, ColumnIdInMapping> separationModel,
            IMigrationEvaluationServiceFactory<Entity, Attribute, EntitiesModel, Expression, BooleanExpression,
                    RowSource, ColumnIdInMapping> evaluationServiceFactory,
            ITemporaryRowSourceCollector<Expression, BooleanExpression, RowSource>
                    temporaryRowSourceCollector) {
        // All dependencies are passed straight through to the factory; none of them is checked or
        // kept here.
        this.factory = new PreparedMigrationBuilderFactory<>(sqlDataSource, databaseType, sourceProcessorFactory,
                separationModel, evaluationServiceFactory, temporaryRowSourceCollector);
    }

    @Override
    public IMigrationBuilder.ExtendedMigrationModel<Entity> buildMigration(ChangesModel model,
            IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> sourceMapping,
            IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> targetMapping) {
        // Only the changes model is checked here; the two mappings are passed to the factory as
        // they are.
        Preconditions.checkNotNull(model, "model must not be null");

        // The timer covers only creating the prepared builder and running it, not the metrics
        // calculation that follows.
        StopWatch sw = StopWatch.newMillisInstance();
        sw.start();

        IMigrationBuilder.ExtendedMigrationModel<Entity> result =
                factory.create(model, sourceMapping, targetMapping).buildMigration();

        MigrationModel migrationModel = result.getMigrationModel();
        // Groups table transfers by their exact runtime class and counts each group. For example,
        // three IntraTableTransfer and two InDatabaseTransfer instances give
        // {IntraTableTransfer=3, InDatabaseTransfer=2}. Instances of subclasses get their own keys
        // and are not counted under these classes. The raw cast is needed to view the grouped
        // result as Map<Class<?>, Long>.
        Map<Class<?>, Long> tableTransfersCount = (Map) StreamSupport.stream(migrationModel.getDataTransfer()
                .getTableTransfers()).collect(Collectors.groupingBy(Object::getClass, Collectors.counting()));

        // The value returned by stopping the timer is passed as the elapsed time in milliseconds.
        LOGGER.info(IMessagesList.Messages.building_was_completed(sw.stop()));
        // Collection sizes are widened to long, and a transfer kind that is missing counts as 0.
        // Continuing the example above, the message shows five data transfers, three intra table,
        // two in database and zero with server processing. The three per-kind lines only add up to
        // the total when every transfer has exactly one of those three classes.
        LOGGER.info(IMessagesList.Messages.migration_model_metrics(
                migrationModel.getPreconditionControl().getControlItems().size(),
                migrationModel.getSchemaCreation().getNewTables().size(),
                migrationModel.getSchemaCreation().getChangedTables().size(),
                migrationModel.getSchemaCreation().getViews().size(),
                migrationModel.getDataTransfer().getTableTransfers().size(),
                Maps.getOrDefault(tableTransfersCount, DataTransfer.IntraTableTransfer.class, 0L),
                Maps.getOrDefault(tableTransfersCount, DataTransfer.InDatabaseTransfer.class, 0L),
                Maps.getOrDefault(tableTransfersCount, DataTransfer.TransferWithServerProcessing.class, 0L),
                migrationModel.getIndexCreation().getNewIndexes().size(),
                migrationModel.getControl().getControlItems().size(),
                migrationModel.getCommit().getRenameOperations().size(),
                migrationModel.getCommit().getChangedClusteredIndexes().size(),
                migrationModel.getClear().getDeletedObjects().size()
        ));

        // The same object returned by the prepared builder is passed back.
        return result;
    }
}
