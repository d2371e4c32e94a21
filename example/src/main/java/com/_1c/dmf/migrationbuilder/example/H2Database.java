/*
 * Builds a separate in-memory H2 database per instance and lays out a source schema in it from an
 * entities model and its database mapping. For each entity it issues one CREATE TABLE from the
 * mapping's column descriptions, then one CREATE INDEX per declared index. Statements run through
 * execute, each on its own connection, and sqlDataSource wraps the same JDBC data source for the
 * SQL framework.
 */
package com._1c.dmf.migrationbuilder.example;

import com._1c.dmf.migrationbuilder.mapping.ColumnDescription;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInModel;
import com._1c.dmf.migrationbuilder.mapping.IndexDescription;
import com._1c.dmf.migrationbuilder.mapping.TableDescription;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com._1c.dmf.sqlframework.JdbcSqlDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.jdbcx.JdbcDataSource;

/**
 * An in-memory H2 database that holds the source schema, as the platform's database would.
 */
public final class H2Database {

    /**
     * Gives each instance a distinct database name, dmf1 then dmf2 and so on, so instances in one
     * JVM never share tables.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final JdbcDataSource dataSource = new JdbcDataSource();

    public H2Database() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after a connection closes; without
        // it H2 would drop the tables created by one execute call before the next call opens a
        // connection.
        dataSource.setURL("jdbc:h2:mem:dmf" + COUNTER.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
    }

    /**
     * Creates a table for each entity of the model with the columns and indexes of its mapping.
     */
    public static H2Database create(EntitiesModel model, ModelDatabaseMapping mapping) {
        H2Database database = new H2Database();
        for (Entity entity : model.getEntities()) {
            TableDescription table = mapping.getTableDescriptionForEntity(entity, model.getCompatibilityMode());
            // Maps each model column id to its column name, so index columns, given as model ids,
            // can be written as column names.
            Map<ColumnIdInModel<Attribute, String>, String> names = new HashMap<>();
            List<String> columns = new ArrayList<>();
            for (ColumnDescription<ColumnIdInModel<Attribute, String>> column : mapping.getColumnDescriptions(entity,
                    model.getCompatibilityMode())) {
                ColumnDefinition definition = column.getColumnDefinition();
                names.put(column.getColumnId(), column.getName().getName());
                // Each column is its name and its SQL type's text, then NOT NULL when not nullable
                // and PRIMARY KEY when flagged.
                columns.add(column.getName() + " " + definition.getSqlType() + (definition.isNullable() ? "" : " NOT NULL")
                        + (definition.isPrimaryKey() ? " PRIMARY KEY" : ""));
            }
            // The table is created before its indexes, since they refer to its columns.
            database.execute("CREATE TABLE " + table.getName() + " (" + String.join(", ", columns) + ")");
            for (IndexDescription<Attribute, String> index : mapping.getIndexDescription(entity,
                    model.getCompatibilityMode())) {
                List<String> indexColumns = new ArrayList<>();
                for (ColumnIdInModel<Attribute, String> column : index.getColumns()) {
                    indexColumns.add(names.get(column));
                }
                // Only the unique flag reaches the DDL; the clustered flag of the description is
                // not written.
                database.execute("CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX " + index.getName() + " ON "
                        + table.getName() + " (" + String.join(", ", indexColumns) + ")");
            }
        }
        return database;
    }

    /**
     * Runs a statement with no parameters, such as DDL.
     */
    public void execute(String sql) {
        // Each call opens and closes its own connection, and any SQLException is rethrown as an
        // unchecked IllegalStateException.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public ISqlDataSource sqlDataSource() {
        return new JdbcSqlDataSource(dataSource);
    }
}
