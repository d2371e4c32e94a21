/*
 * Holds the localized error texts for the optimizers package. Messages is a proxy created by
 * LocalizableFactory over this interface. Each method yields its default string with {0} filled
 * from the argument: a target table, a source table or an index list.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Константы с сообщениями об ошибках
 *
 */
@Localizable
interface IMessagesList
{
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Trasfer for table {0} has no columns")
	String transfer_for_table_has_no_columns(IDbTable targetTable);

	@DefaultString("Indexes {0} contain temporary columns")
	String indexes_contain_temporary_columns(String indexList);

	@DefaultString("Temporary column expression contains reference to another table {0}")
	String temporary_column_expression_contains_reference_to_another_table(IDbTable sourceTable);

	@DefaultString("Temporary column expression contains different references to table {0}")
	String temporary_column_expression_contains_different_references_to_table(IDbTable sourceTable);
}
