/* Stand-in for the DMF SQL framework: a database the migration reads and runs against. */
package com._1c.dmf.sqlframework;

/**
 * A database: its live schema and connections to it.
 */
public interface ISqlDataSource {

    /**
     * @return the schema as the database reports it now
     */
    ISqlIntrospection getIntrospection();

    /**
     * @return a new open connection; the caller closes it
     */
    ISqlConnection getSqlConnection();
}
