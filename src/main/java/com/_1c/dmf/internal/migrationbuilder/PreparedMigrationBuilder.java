/*
 * Builds one migration by running the configured build phases over a single database space, then
 * converting that space into a migration model. Each call creates a new space and a new
 * changes-to-tables mapping. Each phase's builders fill both the space and the mapping, and the
 * phase's optimizers then rewrite the space. The phases run in list order, and inside a phase
 * every builder runs before any optimizer. The result pairs the converted model with the entities
 * behind the non-temporary tables that the converter reports as used, looked up through the
 * mapping the builders filled.
 */
package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.IDbSpaceConverter;
import com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.WithUsedDbTables;
import com._1c.dmf.migrationbuilder.IMigrationBuilder;
import com._1c.dmf.model.migration.MigrationModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java8.util.stream.StreamSupport;

/**
 * Подготовленный к сборке миграции строитель. Может создавать только одну миграцию между конкретными
 * схемами данных.
 *
 * @param <Entity> тип сущности.
 * @param <Attribute> тип атрибута.
 * @param <Expression> тип выражения.
 * @param <RowSource> тип ссылки на строку таблицы.
 * @param <ColumnIdInMapping> тип идентификатора колонки в отображении.
 */
public class PreparedMigrationBuilder<Entity, Attribute, Expression, RowSource, ColumnIdInMapping>
        implements IPreparedMigrationBuilder<Entity> {

    /**
     * Supplies the empty database space that every call to buildMigration starts from.
     */
    private final IDbObjectFactory dbObjectFactory;
    /**
     * The phase order is the execution order, so a later phase sees everything that earlier phases
     * built and optimized.
     */
    private final ImmutableList<BuildPhase<IChangesModelMapping<Entity, Attribute, Expression, RowSource,
            ColumnIdInMapping>>> buildPhases;
    private final IDbSpaceConverter dbSpaceConverter;

    /**
     * Класс стадии построения.
     *
     * @param <ChangesModelMapping> тип отображения моделей.
     */
    public static class BuildPhase<ChangesModelMapping extends IChangesModelMapping<?, ?, ?, ?, ?>> {

        /**
         * Run in list order against the shared space and mapping, all of them before the
         * optimizers of the same phase.
         */
        private final ImmutableList<IDbSpaceBuilder<ChangesModelMapping>> builders;
        /**
         * Run in list order after all builders of the phase; they only receive the space, not the
         * mapping.
         */
        private final ImmutableList<IDbSpaceOptimizer> optimizers;

        /**
         * Создает стадию построения.
         *
         * @param builders строители.
         * @param optimizers оптимизаторы.
         */
        public BuildPhase(
                ImmutableList<IDbSpaceBuilder<ChangesModelMapping>> builders,
                ImmutableList<IDbSpaceOptimizer> optimizers) {
            // Empty lists are accepted and give a phase that does nothing; only null is rejected,
            // with a NullPointerException.
            Preconditions.checkNotNull(builders, "builders must not be null");
            Preconditions.checkNotNull(optimizers, "optimizers must not be null");
            this.builders = builders;
            this.optimizers = optimizers;
        }

        /**
         * Возвращает список строителей.
         *
         * @return список строителей.
         */
        public ImmutableList<IDbSpaceBuilder<ChangesModelMapping>> getBuilders() {
            return builders;
        }

        /**
         * Возвращает список оптимизаторов.
         *
         * @return список оптимизаторов.
         */
        public ImmutableList<IDbSpaceOptimizer> getOptimizers() {
            return optimizers;
        }
    }

    /**
     * Создает подготовленный к сборке миграции строитель. Может создавать только одну миграцию между конкретными
     * схемами данных.
     *
     * @param dbObjectFactory фабрика сущностей БД.
     * @param buildPhases список стадий построения. Все строители и оптимизаторы будут выполнены последовательно
     *                    для каждой стадии.
     * @param dbSpaceConverter преобразователь {@link IDbSpace } в {@link com._1c.dmf.model.migration.MigrationModel }
     */
    public PreparedMigrationBuilder(
            IDbObjectFactory dbObjectFactory, ImmutableList<BuildPhase<IChangesModelMapping<Entity, Attribute,
                    Expression, RowSource, ColumnIdInMapping>>> buildPhases,
            IDbSpaceConverter dbSpaceConverter) {

        Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null");
        Preconditions.checkNotNull(buildPhases, "buildPhases must not be null");
        Preconditions.checkNotNull(dbSpaceConverter, "dbSpaceConverter must not be null");
        this.dbObjectFactory = dbObjectFactory;
        this.buildPhases = buildPhases;
        this.dbSpaceConverter = dbSpaceConverter;
    }

    @Override
    public IMigrationBuilder.ExtendedMigrationModel<Entity> buildMigration() {
        // The mapping is new on every call, so entity lookups at the end only see links recorded
        // by builders during this call.
        IDbSpace dbSpace = dbObjectFactory.createDbSpace();
        IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping> mapping = new
                ChangesModelMapping<>();
        for (BuildPhase<IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping>> phase :
                buildPhases) {
            for (IDbSpaceBuilder<IChangesModelMapping<Entity, Attribute, Expression, RowSource,
                    ColumnIdInMapping>> dbSpaceBuilder :
                    phase.getBuilders()) {
                // Builders get the shared mapping as well as the space; getEntityByTable later
                // resolves tables only through what builders put into this mapping.
                dbSpaceBuilder.build(dbSpace, mapping);
            }
            for (IDbSpaceOptimizer optimizer : phase.getOptimizers()) {
                // Optimizers work on the space alone, so any table they introduce has no entry in
                // the mapping unless a builder recorded one.
                optimizer.optimize(dbSpace);
            }
        }
        // Conversion happens once, after every phase has finished, and yields the model together
        // with the tables it used.
        WithUsedDbTables<MigrationModel> migrationModelAndUsedTables = dbSpaceConverter.convertToMigrationModel(dbSpace);
        // Temporary tables are dropped before the entity lookup. ImmutableSet.copyOf collapses
        // several tables that map to the same entity into one element, and it throws
        // NullPointerException if a lookup returns null.
        return new IMigrationBuilder.ExtendedMigrationModel<>(
                migrationModelAndUsedTables.getResult(),
                ImmutableSet.copyOf(StreamSupport.stream(migrationModelAndUsedTables.getUsedTables())
                        .filter(table -> !table.isTemporary())
                        .map(mapping::getEntityByTable)
                        .iterator())
        );
    }
}
