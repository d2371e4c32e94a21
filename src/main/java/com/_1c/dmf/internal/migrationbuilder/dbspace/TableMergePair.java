/*
 * Candidate for merging a source-only table into the target-only table that a single transfer
 * fills from it. Besides the two tables it carries the column and index pairs that can be merged,
 * the reference to the source table used by the transfer, and the transfer itself, which becomes
 * an intra-table update after the merge.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com.google.common.base.Preconditions;

/**
 * Пара таблиц для слияния вместе с парами их колонок и индексов.
 */
public class TableMergePair extends MergePair<IDbTable> {
    private final MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap;
    private final MergingMap<IDbIndex, MergePair<IDbIndex>> indexesMergingMap;
    private final DbTableReference tableReference;
    private final IDbTransfer dbTransfer;

    /**
     * @param fromSource таблица из исходного состояния
     * @param columnsMergingMap пары колонок для слияния
     * @param indexesMergingMap пары индексов для слияния
     * @param tableReference ссылка на исходную таблицу в трансфере
     * @param dbTransfer трансфер, заполняющий целевую таблицу; целевая таблица пары берется из него
     */
    public TableMergePair(IDbTable fromSource,
            MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap,
            MergingMap<IDbIndex, MergePair<IDbIndex>> indexesMergingMap,
            DbTableReference tableReference,
            IDbTransfer dbTransfer) {
        super(fromSource, Preconditions.checkNotNull(dbTransfer, "dbTransfer must not be null").getTargetTable());
        Preconditions.checkNotNull(columnsMergingMap, "columnsMergingMap must not be null");
        Preconditions.checkNotNull(indexesMergingMap, "indexesMergingMap must not be null");
        Preconditions.checkNotNull(tableReference, "tableReference must not be null");
        this.columnsMergingMap = columnsMergingMap;
        this.indexesMergingMap = indexesMergingMap;
        this.tableReference = tableReference;
        this.dbTransfer = dbTransfer;
    }

    public MergingMap<IDbColumn, MergePair<IDbColumn>> getColumnsMergingMap() {
        return columnsMergingMap;
    }

    public MergingMap<IDbIndex, MergePair<IDbIndex>> getIndexesMergingMap() {
        return indexesMergingMap;
    }

    public DbTableReference getTableReference() {
        return tableReference;
    }

    public IDbTransfer getDbTransfer() {
        return dbTransfer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The base class checks the exact class and both tables.
        if (!super.equals(o)) {
            return false;
        }

        TableMergePair that = (TableMergePair) o;

        // The table reference and the transfer have no equals of their own, so they compare by
        // identity.
        return columnsMergingMap.equals(that.columnsMergingMap)
                && indexesMergingMap.equals(that.indexesMergingMap)
                && tableReference.equals(that.tableReference)
                && dbTransfer.equals(that.dbTransfer);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + columnsMergingMap.hashCode();
        result = 31 * result + indexesMergingMap.hashCode();
        result = 31 * result + tableReference.hashCode();
        result = 31 * result + dbTransfer.hashCode();
        return result;
    }
}
