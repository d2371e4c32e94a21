/* Stand-in for the data migration framework's migration model: the (empty) data modification part. */
package com._1c.dmf.model.migration;

/**
 * The data modification part; the migration builder leaves it empty.
 */
public final class DataModification {
    private DataModification() {
    }

    /**
     * @return an empty data modification part
     */
    public static DataModification dataModification() {
        return new DataModification();
    }

    @Override
    public String toString() {
        return "(none)";
    }
}
