/*
 * Mutable holder for one control check. Criticality, static info and the optional result mapping
 * are fixed when the object is built. The control source and the ordered column list are filled in
 * afterwards through setControlSource and addColumn.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbControl;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.migration.ResultMapping;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class DbControl implements IDbControl {
    private final boolean critical;
    private final ControlStaticInfo staticInfo;
    private final ResultMapping resultMapping;

    /**
     * Stays null until setControlSource is called, which is why getControlSource may return null.
     */
    private Source controlSource;
    /**
     * Kept in insertion order; addColumn appends with no null or duplicate check.
     */
    private List<ColumnSourceExpression> controlColumns = Lists.newArrayList();

    public DbControl(boolean critical, ControlStaticInfo staticInfo, @Nullable ResultMapping resultMapping) {
        // Only staticInfo is required; resultMapping may be null and is returned unchanged by
        // getResultMapping.
        Preconditions.checkNotNull(staticInfo, "staticInfo must not be null");
        this.critical = critical;
        this.staticInfo = staticInfo;
        this.resultMapping = resultMapping;
    }

    @Override
    public boolean isCritical() {
        return critical;
    }

    @Override
    public ControlStaticInfo getControlStaticInfo() {
        return staticInfo;
    }

    @Override
    public Source getControlSource() {
        return controlSource;
    }

    @Override
    public List<ColumnSourceExpression> getControlColumns() {
        // Returns a read-only view over the live list, so columns added later still show through
        // it, while callers cannot modify it.
        return Collections.unmodifiableList(controlColumns);
    }

    @Override
    public void setControlSource(Source controlSource) {
        // Once set, the source can be replaced but never cleared back to null.
        Preconditions.checkNotNull(controlSource, "controlSource must not be null");
        this.controlSource = controlSource;
    }

    @Override
    public void addColumn(ColumnSourceExpression controlColumn) {
        controlColumns.add(controlColumn);
    }

    @Override
    public ResultMapping getResultMapping() {
        return resultMapping;
    }
}
