/*
 * Describes a control check kept in the db space: whether it is critical, its static info, an
 * optional result mapping, and a source and column expressions supplied later through the
 * mutators.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.migration.ResultMapping;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;

import java.util.List;

public interface IDbControl {
    boolean isCritical();

    ControlStaticInfo getControlStaticInfo();

    @Nullable
    Source getControlSource();

    List<ColumnSourceExpression> getControlColumns();

    void setControlSource(Source controlSource);

    void addColumn(ColumnSourceExpression controlColumn);

    @Nullable
    ResultMapping getResultMapping();
}
