/* Stand-in for the DMF SQL framework: the schema read from a live database. */
package com._1c.dmf.sqlframework;

import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.CreateTableOperator;

import java.util.List;
import java.util.Set;

/**
 * The tables and indexes of a database, in the form of the statements that would create them.
 */
public interface ISqlIntrospection {

    List<CreateTableOperator> getTables();

    Set<CreateIndexOperator> getIndexes();
}
