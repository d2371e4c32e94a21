/*
 * Chooses the merging-rule set for a given database type, so callers get one IMergingConditions
 * per target DBMS.
 */
package com._1c.dmf.internal.migrationbuilder.mergingconditions;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.IMergingConditions;

/**
 * Создание {@link IMergingConditions} для СУБД
 *
 */
public interface IMergingConditionsFactory
{
    IMergingConditions create(DatabaseType databaseType);
}
