/*
 * Declares the localizable message texts for errors raised in this package; each method's
 * parameters fill the numbered slots of its default text.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList
{
    /**
     * The single shared instance, built by LocalizableFactory from this interface; callers reach
     * the texts as IMessagesList.Messages plus a method call.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Collection does not contain object {0}")
    String collection_does_not_contain_object(Object object);

    @DefaultString("Table {0} must be present int position {1}")
    String table_must_be_present_in_position(IDbTable table, DbPosition position);

    @DefaultString("Table {0} is already included in another group")
    String table_is_already_included_in_another_group(IDbTable table);

    @DefaultString("For merging source table {0} must not have transfers")
    String for_merging_table_must_not_have_transfers(IDbTable sourceTable);

    @DefaultString("DbSpace has no DbTransfer {0}")
    String db_space_has_no_db_transfer(IDbTransfer transfer);
}
