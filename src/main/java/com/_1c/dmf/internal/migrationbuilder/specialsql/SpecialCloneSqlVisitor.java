/*
 * Extends the cloning SQL visitor so that it can also copy DbColumnExpression and DbTableReference
 * nodes. A column expression is rebuilt by first visiting its table reference and then handing the
 * result and the column to visitDbColumnExpression. Each distinct table reference is cloned once
 * per visitor instance through visitDbTableReference and then reused. Subclasses change the
 * produced nodes by overriding those two hooks.
 */
package com._1c.dmf.internal.migrationbuilder.specialsql;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sqlframework.visitor.CloneSqlVisitor;
import com.e1c.annotations.Nullable;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * {@link com._1c.dmf.sqlframework.visitor.ISqlVisitor} that handles {@link DbColumnExpression} and {@link DbTableReference}
 * instances.
 */
public abstract class SpecialCloneSqlVisitor extends CloneSqlVisitor {
    /**
     * Holds the clone made for each reference met so far and lives as long as the visitor, so
     * reusing one visitor across several trees shares the clones between them.
     */
    private final Map<DbTableReference, TableSource> dbTableReferences = Maps.newHashMap();

    @Override
    public SqlExpression visit(@Nullable SqlExpression sqlExpression) {
        if (sqlExpression instanceof DbColumnExpression) {
            DbColumnExpression ce = (DbColumnExpression)sqlExpression;
            // The table reference goes through the memoizing visit below, so two columns over the
            // same reference end up pointing at the same cloned table source.
            return visitDbColumnExpression(visit(ce.getTableReference()), ce.getDbColumn());
        } else {
            return super.visit(sqlExpression);
        }
    }

    @Override
    public TableSource visit(@Nullable TableSource tableSource) {
        if (tableSource instanceof DbTableReference) {
            DbTableReference dbTableReference = (DbTableReference)tableSource;
            // Only the first visit of a reference calls visitDbTableReference; later visits return
            // the stored clone.
            if (!dbTableReferences.containsKey(tableSource)) {
                dbTableReferences.put(dbTableReference, visitDbTableReference(dbTableReference.getPosition(),
                        dbTableReference.getDbTable()));
            }
            return dbTableReferences.get(tableSource);
        } else {
            return super.visit(tableSource);
        }
    }

    /**
     * The default casts the visited table source back to DbTableReference, so a subclass whose
     * visitDbTableReference returns another TableSource type must override this method as well, or
     * a ClassCastException follows.
     */
    protected SqlExpression visitDbColumnExpression(TableSource visitedTableReference, IDbColumn dbColumn) {
        return new DbColumnExpression((DbTableReference)visitedTableReference, dbColumn);
    }

    protected TableSource visitDbTableReference(DbPosition position, IDbTable dbTable) {
        return new DbTableReference(position, dbTable);
    }
}
