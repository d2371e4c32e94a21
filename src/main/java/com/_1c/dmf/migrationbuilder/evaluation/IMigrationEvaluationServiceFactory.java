/*
 * Declares the factory that builds an evaluation service from a compatibility mode, the source and
 * target entity models, the evaluation mapping and the separation service.
 */
package com._1c.dmf.migrationbuilder.evaluation;

import com._1c.dmf.model.BaseCompatibilityMode;
import com._1c.dmf.model.BaseEntitiesModel;

/**
 * Factory interface for creating evaluation services
 */
public interface IMigrationEvaluationServiceFactory<Entity, Attribute, EntitiesModel extends BaseEntitiesModel<?, ?>,
        Expression, BooleanExpression, RowSource, ColumnIdInMapping> {

    /**
     * Each call receives all five inputs together, and the returned service turns row sources into
     * SQL or Source results.
     */
    IMigrationEvaluationService<Expression, BooleanExpression, RowSource, ColumnIdInMapping> create(
            BaseCompatibilityMode compatibilityMode, EntitiesModel sourceEntitiesModel,
            EntitiesModel targetEntitiesModel, IMigrationEvaluationMapping<Entity, Attribute, Expression,
                    ColumnIdInMapping> migrationEvaluationMapping,
            IMigrationSeparationService<ColumnIdInMapping> separationService);
}
