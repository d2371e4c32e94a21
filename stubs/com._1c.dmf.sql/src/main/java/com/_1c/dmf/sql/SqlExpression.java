/* Stand-in for the DMF SQL tree: the base of every scalar SQL expression. */
package com._1c.dmf.sql;

/**
 * A scalar SQL expression; subclasses (also outside this module) define equality and printing.
 */
public abstract class SqlExpression {
}
