/* Stand-in for the data migration framework's changes model: a data control. */
package com._1c.dmf.model.changes;

import com._1c.dmf.model.ControlStaticInfo;

import java.util.Objects;

/**
 * A data control: rows that violate a rule, whether the violation stops the migration, and the
 * control's code and description.
 *
 * @param <RowSource> type of the row sources
 */
public class Control<RowSource> {
    private final RowSource controlRowSource;
    private final boolean critical;
    private final ControlStaticInfo controlStaticInfo;

    /**
     * @param controlRowSource the rows that violate the rule
     * @param critical whether a violation stops the migration
     * @param controlStaticInfo the control's code and description
     */
    public Control(RowSource controlRowSource, boolean critical, ControlStaticInfo controlStaticInfo) {
        this.controlRowSource = Objects.requireNonNull(controlRowSource, "controlRowSource must not be null");
        this.critical = critical;
        this.controlStaticInfo = Objects.requireNonNull(controlStaticInfo, "controlStaticInfo must not be null");
    }

    /** @return the rows that violate the rule */
    public RowSource getControlRowSource() {
        return controlRowSource;
    }

    /** @return whether a violation stops the migration */
    public boolean isCritical() {
        return critical;
    }

    /** @return the control's code and description */
    public ControlStaticInfo getControlStaticInfo() {
        return controlStaticInfo;
    }
}
