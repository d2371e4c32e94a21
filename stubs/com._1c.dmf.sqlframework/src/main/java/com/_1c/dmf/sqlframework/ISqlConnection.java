/* Stand-in for the DMF SQL framework: an open connection to a database. */
package com._1c.dmf.sqlframework;

/**
 * An open connection; closing it throws no checked exception.
 */
public interface ISqlConnection extends AutoCloseable {

    @Override
    void close();
}
