/* Stand-in for the DMF SQL tree: the base of everything a FROM clause can name. */
package com._1c.dmf.sql;

/**
 * A source of rows in SQL: a table reference, a join, or a subclass defined elsewhere.
 */
public abstract class TableSource {
}
