/*
 * Declares a service that lists the separator columns of a table, given by its SQL name, together
 * with the value class describing each separator column. Each description holds a separator UUID,
 * the column's id in the mapping and its SQL column name. All three are required, so equality and
 * hashing use them without null checks.
 */
package com._1c.dmf.migrationbuilder.evaluation;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.UUID;

/**
 * Сервис, позволяющий получить список разделителей для таблицы.
 */
public interface IMigrationSeparationService<ColumnIdInMapping> {
    /**
     * Возвращает список разделителей
     *
     * @param tableName имя таблицы, по которой запрашиваются разделители
     *
     * @return список разделителей
     */
    List<SeparatorColumnDescription<ColumnIdInMapping>> getSeparatorList(SqlIdentifier tableName);

    /**
     * Описание разделителя
     */
    class SeparatorColumnDescription<ColumnIdInMapping> {
        private final UUID separatorId;
        private final ColumnIdInMapping idInMapping;
        private final SqlIdentifier columnName;

        /**
         * A null in any argument throws NullPointerException from Guava's checkNotNull, so an
         * instance never holds a null field.
         */
        public SeparatorColumnDescription(UUID separatorId, ColumnIdInMapping idInMapping,
                SqlIdentifier columnName) {
            Preconditions.checkNotNull(separatorId, "separatorId must not be null");
            Preconditions.checkNotNull(idInMapping, "idInMapping must not be null");
            Preconditions.checkNotNull(columnName, "columnName must not be null");
            this.separatorId = separatorId;
            this.idInMapping = idInMapping;
            this.columnName = columnName;
        }

        public UUID getSeparatorId() {
            return separatorId;
        }

        public ColumnIdInMapping getIdInMapping() {
            return idInMapping;
        }

        public SqlIdentifier getColumnName() {
            return columnName;
        }

        /**
         * Two descriptions are equal only when they are of exactly the same class and all three
         * fields are equal, so a subclass instance never equals a base instance.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SeparatorColumnDescription<?> that = (SeparatorColumnDescription<?>) o;

            if (!separatorId.equals(that.separatorId)) {
                return false;
            }
            if (!idInMapping.equals(that.idInMapping)) {
                return false;
            }
            return columnName.equals(that.columnName);

        }

        @Override
        public int hashCode() {
            // Mixes the three field hashes with the 31 multiplier, in the same order that equals
            // compares them, so equal descriptions hash alike; int overflow just wraps around.
            int result = separatorId.hashCode();
            result = 31 * result + idInMapping.hashCode();
            result = 31 * result + columnName.hashCode();
            return result;
        }
    }
}
