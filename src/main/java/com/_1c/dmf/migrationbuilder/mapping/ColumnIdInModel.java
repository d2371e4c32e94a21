/*
 * Identifies a column of an entity table either by a service kind or by a model attribute, each
 * paired with the column's id in the mapping. The constructor that runs decides which of
 * serviceKind and attribute is set; the other stays null. isServiceColumn tells the two kinds
 * apart, and the getter for the wrong kind throws IllegalStateException. Equality and hashing take
 * all three fields, treating the unset one as null.
 */
package com._1c.dmf.migrationbuilder.mapping;

import com._1c.dmf.model.ServiceKind;
import com.google.common.base.Preconditions;

/**
 * Идентификатор колонки в модели. Это может быть атрибут или служебная колонка (ServiceKind)
 *
 */
public class ColumnIdInModel<Attribute, ColumnIdInMapping> {
    private final ColumnIdInMapping idInMapping;
    private final ServiceKind serviceKind;
    private final Attribute attribute;

    /**
     * Builds a service-column id; attribute stays null, so getAttribute will throw.
     */
    public ColumnIdInModel(ServiceKind serviceKind, ColumnIdInMapping idInMapping) {
        Preconditions.checkNotNull(serviceKind, "serviceKind must not be null");
        Preconditions.checkNotNull(idInMapping, "idInMapping must not be null");
        this.idInMapping = idInMapping;
        this.serviceKind = serviceKind;
        this.attribute = null;
    }

    /**
     * Builds an attribute-column id; serviceKind stays null, so isServiceColumn returns false.
     */
    public ColumnIdInModel(Attribute attribute, ColumnIdInMapping idInMapping) {
        Preconditions.checkNotNull(attribute, "attribute must not be null");
        Preconditions.checkNotNull(idInMapping, "idInMapping must not be null");
        this.idInMapping = idInMapping;
        this.attribute = attribute;
        this.serviceKind = null;
    }

    public ColumnIdInMapping getColumnIdInMapping() {
        return idInMapping;
    }

    public boolean isServiceColumn() {
        return serviceKind != null;
    }

    /**
     * Call this only after isServiceColumn returns true; otherwise checkState throws
     * IllegalStateException.
     */
    public ServiceKind getServiceKind() {
        Preconditions.checkState(serviceKind != null, "Column is not service column");
        return serviceKind;
    }

    /**
     * Call this only when isServiceColumn is false; otherwise checkState throws
     * IllegalStateException.
     */
    public Attribute getAttribute() {
        Preconditions.checkState(attribute != null, "Column is not attribute column");
        return attribute;
    }

    @Override
    public String toString() {
        // The text depends on the kind, for example "(Service Column: kind - K , id in mapping M)"
        // for a service column.
        return isServiceColumn() ?
                "(Service Column: kind - " + serviceKind + " , id in mapping " + idInMapping + ")" :
                "(Column for attribute " + attribute + ": id in mapping " + idInMapping + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ColumnIdInModel<?, ?> that = (ColumnIdInModel<?, ?>) o;

        if (!idInMapping.equals(that.idInMapping)) {
            return false;
        }
        // These comparisons must be null-aware because one of the two fields is always null; a
        // service id never equals an attribute id, since the two have nulls in different places.
        if (serviceKind != null ? !serviceKind.equals(that.serviceKind) : that.serviceKind != null) {
            return false;
        }
        return attribute != null ? attribute.equals(that.attribute) : that.attribute == null;

    }

    @Override
    public int hashCode() {
        // The unset one of serviceKind and attribute adds 0, so only the set one and the mapping
        // id shape the hash.
        int result = idInMapping.hashCode();
        result = 31 * result + (serviceKind != null ? serviceKind.hashCode() : 0);
        result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
        return result;
    }
}
