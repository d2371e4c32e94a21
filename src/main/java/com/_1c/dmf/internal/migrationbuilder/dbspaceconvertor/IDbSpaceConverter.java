/*
 * Last step of a build: turns the finished db space into a migration model and reports the tables
 * the model uses.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.model.migration.MigrationModel;

/**
 * Преобразователь {@link IDbSpace} в {@link MigrationModel}.
 */
public interface IDbSpaceConverter {
	/**
	 * @param dbSpace пространство таблиц БД
	 * @return модель миграции и использованные в ней таблицы
	 */
	WithUsedDbTables<MigrationModel> convertToMigrationModel(IDbSpace dbSpace);
}
