/* Stand-in for the DMF Source tree: the base of every row source the server processes. */
package com._1c.dmf.source;

/**
 * A row source: SQL table source, filtered source or projection.
 */
public abstract class Source {
}
