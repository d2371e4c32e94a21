/*
 * Table as seen in a single position: its name and whether it is local.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

public interface IDbTableProjection extends IDbObjectProjection {
    boolean isLocal();
}
