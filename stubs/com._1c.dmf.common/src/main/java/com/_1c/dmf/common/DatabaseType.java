/* Stand-in for the data migration framework's common types: the kinds of database. */
package com._1c.dmf.common;

/**
 * The database management systems a migration can target.
 */
public enum DatabaseType {
    MS_SQL_SERVER,
    POSTGRESQL,
    DBENG8,
    SQLITE,
    H2,
    IBM_DB2
}
