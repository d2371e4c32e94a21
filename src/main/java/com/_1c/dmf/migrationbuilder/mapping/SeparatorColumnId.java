/*
 * Identifies a separator column by the column's id in the mapping and the separator's UUID. Both
 * are required and together define equality and hashing. ISeparationModel returns these as the ids
 * inside ColumnDescription for source entities, target entities and temporary row sources.
 */
package com._1c.dmf.migrationbuilder.mapping;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Реализация идентификатора колонки для колонок разделения
 *
 * @param <ColumnIdInMapping> класс идентификатора в мапинге
 */
public class SeparatorColumnId<ColumnIdInMapping> {
    private final ColumnIdInMapping idInMapping;
    private final UUID separatorId;

    /**
     * Takes the id in the mapping first and the UUID second, which is the reverse of the
     * SeparatorColumnDescription constructor; a null in either throws NullPointerException.
     */
    public SeparatorColumnId(ColumnIdInMapping idInMapping, UUID separatorId) {
        Preconditions.checkNotNull(idInMapping, "idInMapping must not be null");
        Preconditions.checkNotNull(separatorId, "separatorId must not be null");
        this.idInMapping = idInMapping;
        this.separatorId = separatorId;
    }

    public ColumnIdInMapping getIdInMapping() {
        return idInMapping;
    }

    public UUID getSeparatorId() {
        return separatorId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SeparatorColumnId<?> that = (SeparatorColumnId<?>) o;

        // Equal only when both the mapping id and the UUID match.
        if (!idInMapping.equals(that.idInMapping)) {
            return false;
        }
        return separatorId.equals(that.separatorId);

    }

    @Override
    public int hashCode() {
        int result = idInMapping.hashCode();
        result = 31 * result + separatorId.hashCode();
        return result;
    }
}
