/* Stand-in for the DMF Source tree: the base of every expression over row sources. */
package com._1c.dmf.source;

/**
 * An expression evaluated over a row source (by SQL or by the server).
 */
public abstract class SourceExpression {
}
