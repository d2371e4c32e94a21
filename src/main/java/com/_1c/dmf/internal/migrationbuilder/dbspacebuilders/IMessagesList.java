/*
 * Declares the localizable message texts used for errors in the db space builders. Messages is the
 * single shared instance created by LocalizableFactory. Each method returns its message with the
 * arguments placed into the numbered placeholders of its default text, where {0} is the first
 * argument.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {

	public static final IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString(value = "DbSpace does not correct for database: table {0} not found") //$NON-NLS-1$
	String table_not_found(SqlIdentifier tableName);

	@DefaultString(value = "DbSpace does not correct for database: table {0} does not have column {1}") //$NON-NLS-1$
	String table_does_not_have_column(SqlIdentifier tableName, SqlIdentifier columnName);

	@DefaultString(value = "Column \"{0}\" in table \"{1}\" is {2} but should be {3}") //$NON-NLS-1$
	String column_definitions_not_equals(SqlIdentifier columnName, SqlIdentifier tableName,
			ColumnDefinition actualDefinition, ColumnDefinition expectedDefinition);

	@DefaultString(value = "Index {0} in table {1} contains column {2} missing in table") //$NON-NLS-1$
	String index_contains_column_missing_in_table(SqlIdentifier indexName, SqlIdentifier tableName,
			SqlIdentifier columnName);

	/**
	 * The entity is typed Object so that an entity of any type from the generic builders can be
	 * passed.
	 */
	@DefaultString("Entity with migration must be mapped to DbTable in target position (Entity: {0}, DbTable: {1})") //$NON-NLS-1$
	String entity_must_be_mapped_to_db_table_in_target_position(Object entity, IDbTable dbTable);

	/**
	 * Used when a column is neither an attribute nor a service column with a non-null expression.
	 */
	@DefaultString("Migration for column {0} is not supported") //$NON-NLS-1$
	String migration_for_column_is_not_supported(IDbColumn column);

}
