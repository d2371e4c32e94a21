/*
 * Common contract of the projections an IDbObject holds per position: every projection has a name.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;

/**
 * Проекция объекта БД в одном расположении.
 */
public interface IDbObjectProjection {
    SqlIdentifier getName();
}
