/*
 * Declares the localizable log messages of the migration builder. LocalizableFactory creates the
 * implementation, and each method returns its text with the arguments put into the numbered
 * placeholders. Where no localized text exists, the @DefaultString text is expected to be used.
 */
package com._1c.dmf.migrationbuilder;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * List of migration builder messages that can be localized.
 */
@Localizable
interface IMessagesList {

    /**
     * A single shared instance, created once when the interface is initialized.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    /**
     * {0} is the elapsed build time in milliseconds.
     */
    @DefaultString("Migration model building process was completed in {0} millis")
    String building_was_completed(long millis);

    /**
     * The placeholders {0} to {12} take the thirteen arguments in declaration order, so adding or
     * reordering a parameter requires renumbering the placeholders to match.
     */
    @DefaultString("Migration model metrics:\n"
                 + "\tpreconditions - {0}\n"
                 + "\tnew tables - {1}\n"
                 + "\tchanged tables - {2}\n"
                 + "\tcompatibility views - {3}\n"
                 + "\tdata transfers - {4}\n"
                 + "\t\tintra table transfers - {5}\n"
                 + "\t\tin database transfers - {6}\n"
                 + "\t\ttransfers with server processing - {7}\n"
                 + "\tnew indexes - {8}\n"
                 + "\tcontrols - {9}\n"
                 + "\tcommit\n"
                 + "\t\trenames - {10}\n"
                 + "\t\tchanged clustered indexes - {11}\n"
                 + "\tdeleted objects - {12}")
    String migration_model_metrics(
            long preconditions,
            long newTables,
            long changedTables,
            long compatibilityViews,
            long dataTransfers,
            long intraTableTransfers,
            long inDatabaseTransfers,
            long transfersWithServerProcessing,
            long newIndexes,
            long controls,
            long renames,
            long changedClusteredIndexes,
            long deletedObjects
    );

}
