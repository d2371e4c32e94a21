/* Stand-in for the data migration framework's migration model: the whole result of a build. */
package com._1c.dmf.model.migration;

import com.google.common.base.Preconditions;

/**
 * A migration as its parts in execution order: preconditions, schema creation, data transfer,
 * index creation, controls, data modification, commit and clear.
 */
public final class MigrationModel {
    private final Control preconditionControl;
    private final SchemaCreation schemaCreation;
    private final DataTransfer dataTransfer;
    private final IndexCreation indexCreation;
    private final Control control;
    private final DataModification dataModification;
    private final Commit commit;
    private final Clear clear;

    private MigrationModel(Control preconditionControl, SchemaCreation schemaCreation,
            DataTransfer dataTransfer, IndexCreation indexCreation, Control control,
            DataModification dataModification, Commit commit, Clear clear) {
        this.preconditionControl = Preconditions.checkNotNull(preconditionControl, "preconditionControl");
        this.schemaCreation = Preconditions.checkNotNull(schemaCreation, "schemaCreation");
        this.dataTransfer = Preconditions.checkNotNull(dataTransfer, "dataTransfer");
        this.indexCreation = Preconditions.checkNotNull(indexCreation, "indexCreation");
        this.control = Preconditions.checkNotNull(control, "control");
        this.dataModification = Preconditions.checkNotNull(dataModification, "dataModification");
        this.commit = Preconditions.checkNotNull(commit, "commit");
        this.clear = Preconditions.checkNotNull(clear, "clear");
    }

    /**
     * @return the model of the given parts (none of them null)
     */
    public static MigrationModel migrationModel(Control preconditionControl, SchemaCreation schemaCreation,
            DataTransfer dataTransfer, IndexCreation indexCreation, Control control,
            DataModification dataModification, Commit commit, Clear clear) {
        return new MigrationModel(preconditionControl, schemaCreation, dataTransfer, indexCreation, control,
                dataModification, commit, clear);
    }

    /** @return the controls run before anything is changed */
    public Control getPreconditionControl() {
        return preconditionControl;
    }

    /** @return the new tables, new columns and views */
    public SchemaCreation getSchemaCreation() {
        return schemaCreation;
    }

    /** @return the table transfers, in execution order */
    public DataTransfer getDataTransfer() {
        return dataTransfer;
    }

    /** @return the new indexes */
    public IndexCreation getIndexCreation() {
        return indexCreation;
    }

    /** @return the controls run after the data transfer */
    public Control getControl() {
        return control;
    }

    /** @return the renames and clustered index changes of the commit */
    public Commit getCommit() {
        return commit;
    }

    /** @return the objects dropped at the end */
    public Clear getClear() {
        return clear;
    }

    /** The whole model, one titled section per part in execution order. */
    @Override
    public String toString() {
        return String.join("\n",
                Texts.section("Preconditions", preconditionControl),
                Texts.section("SchemaCreation", schemaCreation),
                Texts.section("DataTransfer", dataTransfer),
                Texts.section("IndexCreation", indexCreation),
                Texts.section("Control", control),
                Texts.section("DataModification", dataModification),
                Texts.section("Commit", commit),
                Texts.section("Clear", clear));
    }
}
