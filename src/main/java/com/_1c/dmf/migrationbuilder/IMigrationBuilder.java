/*
 * Defines the contract for building a migration model from a changes model and two database
 * mappings, one for the source configuration's schema and one for the target's. The result wraps
 * the migration model together with the set of entities the migration uses. The type parameters
 * tie the changes model's entity type to the entity, attribute and column id types of the
 * mappings.
 */
package com._1c.dmf.migrationbuilder;

import com._1c.dmf.migrationbuilder.mapping.IModelDatabaseMapping;
import com._1c.dmf.model.migration.MigrationModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * Builder of the migration model.
 */
public interface IMigrationBuilder<
    ChangesModel extends com._1c.dmf.model.changes.ChangesModel<?, Entity, ?, ?>,
        Entity,
        Attribute,
        ColumnIdInMapping
> {

    /**
     * Builds the migration model.
     *
     * @param model          the changes model
     * @param sourceMapping  the mapping describing the DB schema of the original configuration model
     * @param targetMapping  the mapping describing the DB schema of the target configuration model
     * @return the migration between the original configuration model
     * and the target one
     */
    ExtendedMigrationModel<Entity> buildMigration(
            ChangesModel model,
            IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> sourceMapping,
            IModelDatabaseMapping<Entity, Attribute, ColumnIdInMapping> targetMapping);

    /**
     * "Enhances" {@link MigrationModel} class with help fields.
     */
    class ExtendedMigrationModel<Entity> {

        /**
         * Both fields are required and never reassigned after construction.
         */
        private final MigrationModel migrationModel;
        private final ImmutableSet<Entity> entitiesInMigrationModel;

        /**
         * Null arguments are rejected here, so both getters always return non-null values.
         */
        public ExtendedMigrationModel(MigrationModel migrationModel, ImmutableSet<Entity> entitiesInMigrationModel) {
            Preconditions.checkNotNull(migrationModel, "migrationModel must not be null");
            Preconditions.checkNotNull(entitiesInMigrationModel, "entitiesInMigrationModel must not be null");
            this.migrationModel = migrationModel;
            this.entitiesInMigrationModel = entitiesInMigrationModel;
        }

        /**
         * @return the migration between two model states
         */
        public MigrationModel getMigrationModel() {
            return migrationModel;
        }

        /**
         * @return set of entities that were used in the migration
         */
        public ImmutableSet<Entity> getEntitiesInMigrationModel() {
            return entitiesInMigrationModel;
        }
    }
}
