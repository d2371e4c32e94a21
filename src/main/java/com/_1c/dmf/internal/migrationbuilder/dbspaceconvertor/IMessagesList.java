/*
 * Declares the localizable messages for DbSpace checks. LocalizableFactory builds one
 * implementation of the interface, and each method returns the @DefaultString text or a localized
 * form of it, with its numbered placeholders filled from the method's arguments by position.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {

	/**
	 * Interface fields are implicitly static and final, so callers such as DbSpaceValidator share
	 * this single instance.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	/**
	 * The first four messages take the table's SQL identifier for {0}; DbSpaceValidator calls only
	 * the argument-free ones.
	 */
	@DefaultString("Intra table transfer must not be filtered (table: {0})")
	String intra_table_transfer_must_not_be_filtered(SqlIdentifier table);

	@DefaultString("For intra table transfer update table reference and target table must have the same name "
		+ "(table: {0})")
	String update_table_reference_and_target_table_must_have_the_same_name(SqlIdentifier table);

	@DefaultString("Intra table transfer with server processing is not supporter (table: {0})")
	String intra_table_transfer_with_server_processing_is_not_supported(SqlIdentifier table);

	@DefaultString("DbTrasfer for table {0} contains dependencies on the target table")
	String db_transfer_contains_dependencies_on_the_target_table(SqlIdentifier table);

	@DefaultString("Data modification is not supported")
	String data_modification_is_not_supported();

	@DefaultString("Change column type is not supported")
	String change_column_type_is_not_supported();

	@DefaultString("Change column nullability is not supported")
	String change_column_nullability_is_not_supported();

	@DefaultString("Change primary key is not supported")
	String changed_primary_key_is_not_supported();

	@DefaultString("Change computable column is not supported")
	String changed_computable_column_is_not_supported();

	@DefaultString("Table contains more than one clustered index")
	String table_contains_more_than_one_clustered_index();

	@DefaultString("Changes indexes is not supported")
	String changes_indexes_is_not_supported();

	@DefaultString("Object present in invalid position")
	String object_present_in_invalid_position();

	/**
	 * The newline here and the leading tab in db_table_is_invalid give a header followed by
	 * indented per-table lines when the two are combined.
	 */
	@DefaultString("DbSpace is invalid:\n{0}")
	String db_space_is_invalid(String details);

	@DefaultString("\tDbTable {0} is invalid: {1}")
	String db_table_is_invalid(IDbTable table, String details);

}
