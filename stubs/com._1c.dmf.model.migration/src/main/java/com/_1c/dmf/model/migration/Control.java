/* Stand-in for the data migration framework's migration model: a set of data controls. */
package com._1c.dmf.model.migration;

import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Data controls of one phase (preconditions or after the transfer).
 */
public final class Control {
    private final ImmutableSet<ControlItem> controlItems;

    private Control(Set<ControlItem> controlItems) {
        this.controlItems = ImmutableSet.copyOf(controlItems);
    }

    /**
     * @param controlItems the controls
     * @return the part
     */
    public static Control control(Set<ControlItem> controlItems) {
        return new Control(controlItems);
    }

    /** @return the controls */
    public Set<ControlItem> getControlItems() {
        return controlItems;
    }

    @Override
    public String toString() {
        return Texts.lines(controlItems);
    }

    /**
     * One control: its code and description, the rows that violate it (a source and the columns
     * shown) and the titles of those columns.
     */
    public static final class ControlItem {
        private final ControlStaticInfo controlStaticInfo;
        private final ImmutableList<ColumnSourceExpression> columns;
        private final Source source;
        private final ResultMapping resultMapping;

        private ControlItem(ControlStaticInfo controlStaticInfo, List<ColumnSourceExpression> columns,
                Source source, @Nullable ResultMapping resultMapping) {
            this.controlStaticInfo = Preconditions.checkNotNull(controlStaticInfo, "controlStaticInfo");
            this.columns = ImmutableList.copyOf(columns);
            this.source = Preconditions.checkNotNull(source, "source");
            this.resultMapping = resultMapping;
        }

        /**
         * @return the control of the given parts; the result mapping may be null
         */
        public static ControlItem controlItem(ControlStaticInfo controlStaticInfo,
                List<ColumnSourceExpression> columns, Source source, @Nullable ResultMapping resultMapping) {
            return new ControlItem(controlStaticInfo, columns, source, resultMapping);
        }

        /** @return the control's code and description */
        public ControlStaticInfo getControlStaticInfo() {
            return controlStaticInfo;
        }

        /** @return the rows that violate the control */
        public Source getSource() {
            return source;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            ControlItem other = (ControlItem) obj;
            return controlStaticInfo.equals(other.controlStaticInfo) && columns.equals(other.columns)
                    && source.equals(other.source) && Objects.equals(resultMapping, other.resultMapping);
        }

        @Override
        public int hashCode() {
            return Objects.hash(controlStaticInfo, columns, source, resultMapping);
        }

        @Override
        public String toString() {
            return "CONTROL " + controlStaticInfo + ": " + Texts.joined(columns) + " FROM " + source
                    + (resultMapping == null ? "" : " TITLES " + resultMapping);
        }
    }
}
