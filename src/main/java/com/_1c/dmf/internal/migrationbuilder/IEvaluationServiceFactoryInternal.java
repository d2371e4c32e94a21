/*
 * Builds a migration evaluation service tied to one database space and the changes model mapping
 * used to name its tables and columns.
 */
package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationService;

public interface IEvaluationServiceFactoryInternal<
        Entity,
        Attribute,
        Expression,
        BooleanExpression,
        RowSource,
        ColumnIdInMapping> {

    /**
     * Each call resolves names against the given space and mapping.
     */
    IMigrationEvaluationService<Expression, BooleanExpression, RowSource, ColumnIdInMapping> create(
            IDbSpace dbSpace,
            IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping> changesModelMapping);
}
