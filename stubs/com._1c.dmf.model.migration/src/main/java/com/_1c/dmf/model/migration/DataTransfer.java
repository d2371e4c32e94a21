/* Stand-in for the data migration framework's migration model: the data transfers. */
package com._1c.dmf.model.migration;

import com._1c.dmf.source.Source;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.TableReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The table transfers, in the order they run (a transfer comes after those filling the tables it
 * reads).
 */
public final class DataTransfer {
    private final ImmutableList<TableTransfer> tableTransfers;

    private DataTransfer(List<TableTransfer> tableTransfers) {
        this.tableTransfers = ImmutableList.copyOf(tableTransfers);
    }

    /**
     * @param tableTransfers the transfers, in execution order
     * @return the part
     */
    public static DataTransfer dataTransfer(List<TableTransfer> tableTransfers) {
        return new DataTransfer(tableTransfers);
    }

    /**
     * @return an UPDATE of rows in place: {@code updateTable} is the table written, {@code source}
     *     the rows read (the table itself or a join with it)
     */
    public static IntraTableTransfer intraTableTransfer(TableReference updateTable, TableSource source,
            List<ColumnTransfer<SqlExpression>> columns) {
        return new IntraTableTransfer(updateTable, source, columns);
    }

    /**
     * @return an INSERT of the selected rows into the columns of the target table
     */
    public static InDatabaseTransfer inDatabaseTransfer(SqlIdentifier targetTable, SelectOperator select,
            List<SqlIdentifier> columns) {
        return new InDatabaseTransfer(targetTable, select, columns);
    }

    /**
     * @return an insert of rows that the server computes from the source
     */
    public static TransferWithServerProcessing transferWithServerProcessing(SqlIdentifier targetTable,
            Source source, List<ColumnTransfer<ColumnSourceExpression>> columns) {
        return new TransferWithServerProcessing(targetTable, source, columns);
    }

    /**
     * @return how one target column is filled
     */
    public static <T> ColumnTransfer<T> columnTransfer(SqlIdentifier targetColumnName, SqlType type, T transfer) {
        return new ColumnTransfer<>(targetColumnName, type, transfer);
    }

    /** @return the transfers, in execution order */
    public List<TableTransfer> getTableTransfers() {
        return tableTransfers;
    }

    @Override
    public String toString() {
        return Texts.lines(tableTransfers);
    }

    /**
     * A transfer filling one table; one of the nested kinds.
     */
    public abstract static class TableTransfer {
        private TableTransfer() {
        }
    }

    /**
     * Updates rows of a table in place.
     */
    public static final class IntraTableTransfer extends TableTransfer {
        private final TableReference updateTable;
        private final TableSource source;
        private final ImmutableList<ColumnTransfer<SqlExpression>> columns;

        private IntraTableTransfer(TableReference updateTable, TableSource source,
                List<ColumnTransfer<SqlExpression>> columns) {
            this.updateTable = Preconditions.checkNotNull(updateTable, "updateTable");
            this.source = Preconditions.checkNotNull(source, "source");
            this.columns = ImmutableList.copyOf(columns);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            IntraTableTransfer other = (IntraTableTransfer) obj;
            return updateTable.equals(other.updateTable) && source.equals(other.source)
                    && columns.equals(other.columns);
        }

        @Override
        public int hashCode() {
            return Objects.hash(updateTable, source, columns);
        }

        @Override
        public String toString() {
            return "UPDATE " + updateTable + " SET " + Texts.joined(columns) + " FROM " + source;
        }
    }

    /**
     * Inserts rows selected by SQL into a table.
     */
    public static final class InDatabaseTransfer extends TableTransfer {
        private final SqlIdentifier targetTable;
        private final SelectOperator select;
        private final ImmutableList<SqlIdentifier> columns;

        private InDatabaseTransfer(SqlIdentifier targetTable, SelectOperator select, List<SqlIdentifier> columns) {
            this.targetTable = Preconditions.checkNotNull(targetTable, "targetTable");
            this.select = Preconditions.checkNotNull(select, "select");
            this.columns = ImmutableList.copyOf(columns);
        }

        /** @return the table filled */
        public SqlIdentifier getTargetTable() {
            return targetTable;
        }

        /** @return the query giving the rows */
        public SelectOperator getSelect() {
            return select;
        }

        /** @return the target columns, in the order of the query's results */
        public List<SqlIdentifier> getColumns() {
            return columns;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            InDatabaseTransfer other = (InDatabaseTransfer) obj;
            return targetTable.equals(other.targetTable) && select.equals(other.select)
                    && columns.equals(other.columns);
        }

        @Override
        public int hashCode() {
            return Objects.hash(targetTable, select, columns);
        }

        @Override
        public String toString() {
            return "INSERT INTO " + targetTable + " (" + Texts.joined(columns) + ") " + select;
        }
    }

    /**
     * Inserts rows into a table that the server computes from a source.
     */
    public static final class TransferWithServerProcessing extends TableTransfer {
        private final SqlIdentifier targetTable;
        private final Source source;
        private final ImmutableList<ColumnTransfer<ColumnSourceExpression>> columns;

        private TransferWithServerProcessing(SqlIdentifier targetTable, Source source,
                List<ColumnTransfer<ColumnSourceExpression>> columns) {
            this.targetTable = Preconditions.checkNotNull(targetTable, "targetTable");
            this.source = Preconditions.checkNotNull(source, "source");
            this.columns = ImmutableList.copyOf(columns);
        }

        /** @return the table filled */
        public SqlIdentifier getTargetTable() {
            return targetTable;
        }

        /** @return the rows the server computes */
        public Source getSource() {
            return source;
        }

        /** @return each target column with the source column it is read from */
        public List<ColumnTransfer<ColumnSourceExpression>> getColumns() {
            return columns;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            TransferWithServerProcessing other = (TransferWithServerProcessing) obj;
            return targetTable.equals(other.targetTable) && source.equals(other.source)
                    && columns.equals(other.columns);
        }

        @Override
        public int hashCode() {
            return Objects.hash(targetTable, source, columns);
        }

        @Override
        public String toString() {
            List<String> targetColumns = new ArrayList<>();
            for (ColumnTransfer<ColumnSourceExpression> column : columns) {
                targetColumns.add(column.getTargetColumnName().toString());
            }
            return "INSERT INTO " + targetTable + " (" + String.join(", ", targetColumns)
                    + ") WITH SERVER PROCESSING SET " + Texts.joined(columns) + " FROM " + source;
        }
    }

    /**
     * How one target column of a transfer is filled.
     *
     * @param <T> type of the value's description (an SQL expression or a source column)
     */
    public static final class ColumnTransfer<T> {
        private final SqlIdentifier targetColumnName;
        private final SqlType type;
        private final T transfer;

        private ColumnTransfer(SqlIdentifier targetColumnName, SqlType type, T transfer) {
            this.targetColumnName = Preconditions.checkNotNull(targetColumnName, "targetColumnName");
            this.type = Preconditions.checkNotNull(type, "type");
            this.transfer = Preconditions.checkNotNull(transfer, "transfer");
        }

        /** @return the column filled */
        public SqlIdentifier getTargetColumnName() {
            return targetColumnName;
        }

        /** @return what the column is filled with */
        public T getTransfer() {
            return transfer;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            ColumnTransfer<?> other = (ColumnTransfer<?>) obj;
            return targetColumnName.equals(other.targetColumnName) && type.equals(other.type)
                    && transfer.equals(other.transfer);
        }

        @Override
        public int hashCode() {
            return Objects.hash(targetColumnName, type, transfer);
        }

        @Override
        public String toString() {
            return targetColumnName + " = " + transfer;
        }
    }
}
