/*
 * Checks a db space against the changes the builder supports and reports, per table, whether the
 * table is valid and which checks failed.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Контролирует DbSpace на соответствие ограничениям.
 */
public interface IDbSpaceValidator {

	/**
	 * @param dbSpace проверяемое пространство таблиц БД
	 * @return результаты проверки таблиц
	 */
	List<TableValidationResult> validate(IDbSpace dbSpace);

	/**
	 * Результат проверки одной таблицы.
	 */
	class TableValidationResult {
		private final boolean valid;
		private final ImmutableList<String> validationMessages;
		private final IDbTable dbTable;

		public TableValidationResult(boolean valid, List<String> validationMessages, IDbTable dbTable) {
			Preconditions.checkNotNull(validationMessages, "validationMessages must not be null"); //$NON-NLS-1$
			Preconditions.checkNotNull(dbTable, "dbTable must not be null"); //$NON-NLS-1$
			this.valid = valid;
			this.validationMessages = ImmutableList.copyOf(validationMessages);
			this.dbTable = dbTable;
		}

		public boolean isValid() {
			return valid;
		}

		public List<String> getValidationMessages() {
			return validationMessages;
		}

		public IDbTable getDbTable() {
			return dbTable;
		}
	}
}
