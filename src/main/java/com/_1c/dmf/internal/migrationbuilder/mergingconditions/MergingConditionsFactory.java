/*
 * Maps each supported database type to a new merging-rule object on every call. Both file-based
 * engines share one rule set, and H2 reuses the PostgreSQL rules.
 */
package com._1c.dmf.internal.migrationbuilder.mergingconditions;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.IMergingConditions;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;

public class MergingConditionsFactory implements IMergingConditionsFactory
{
    @Override
    public IMergingConditions create(DatabaseType databaseType)
    {
        // A null databaseType fails here with NullPointerException before any case is tested. Any
        // type without a case ends in MigrationBuilderException carrying the localized
        // unsupported-database message.
        switch (databaseType)
        {
            case MS_SQL_SERVER:
                return new MsSqlMergingConditions();
            case POSTGRESQL:
                return new PostgresqlMergingConditions();
            case DBENG8:
                return new FileBaseConditions();
            case SQLITE:
                return new FileBaseConditions();
            case H2:
                return new PostgresqlMergingConditions();
            default:
                throw new MigrationBuilderException(
                        IMessagesList.Messages.migration_builder_does_not_support_database(databaseType));
        }
    }
}
