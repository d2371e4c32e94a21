/*
 * Supplies the migration builder with an EvaluationService for one pair of source and target
 * models, passing the evaluation mapping and separation service through unchanged. The
 * compatibility mode is cast to the host's CompatibilityMode enum, so any other
 * BaseCompatibilityMode implementation fails here with ClassCastException.
 */
package com._1c.dmf.migrationbuilder.example;

import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationMapping;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationService;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationServiceFactory;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationSeparationService;
import com._1c.dmf.model.BaseCompatibilityMode;

/**
 * Creates the host's evaluation service, which turns its expressions into SQL or into Source.
 */
public final class EvaluationServiceFactory implements IMigrationEvaluationServiceFactory<Entity, Attribute,
        EntitiesModel, Expression, Filter, RowSource, String> {

    /**
     * Each call builds a new service; the factory itself holds no state, so one instance can serve
     * any number of builds.
     */
    @Override
    public IMigrationEvaluationService<Expression, Filter, RowSource, String> create(
            BaseCompatibilityMode compatibilityMode, EntitiesModel sourceEntitiesModel,
            EntitiesModel targetEntitiesModel,
            IMigrationEvaluationMapping<Entity, Attribute, Expression, String> migrationEvaluationMapping,
            IMigrationSeparationService<String> separationService) {
        return new EvaluationService((CompatibilityMode) compatibilityMode, sourceEntitiesModel, targetEntitiesModel,
                migrationEvaluationMapping, separationService);
    }
}
