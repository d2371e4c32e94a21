/* Stand-in for the data migration framework's configuration model: the fixed data of a control. */
package com._1c.dmf.model;

import java.util.Objects;

/**
 * The code and description of a data control, compared by value.
 */
public final class ControlStaticInfo {
    private final String code;
    private final String description;

    /**
     * @param code the control's code, not null
     * @param description the control's description, not null
     */
    public ControlStaticInfo(String code, String description) {
        this.code = Objects.requireNonNull(code, "code must not be null");
        this.description = Objects.requireNonNull(description, "description must not be null");
    }

    /** @return the control's code */
    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ControlStaticInfo other = (ControlStaticInfo) obj;
        return code.equals(other.code) && description.equals(other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, description);
    }

    @Override
    public String toString() {
        return code + " (" + description + ")";
    }
}
