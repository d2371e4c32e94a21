/* Stand-in for the DMF SQL framework: a data source over JDBC, with introspection through DatabaseMetaData. */
package com._1c.dmf.sqlframework;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sql.operators.SqlOperators;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.sql.DataSource;

/**
 * {@link ISqlDataSource} over a {@link DataSource}: connections are JDBC connections, and the
 * introspection reads the tables of the connection's current schema from {@link DatabaseMetaData}.
 */
public class JdbcSqlDataSource implements ISqlDataSource {

    private static final Set<Integer> CHARACTER_TYPES = Set.of(Types.CHAR, Types.VARCHAR, Types.NCHAR,
            Types.NVARCHAR, Types.LONGVARCHAR, Types.LONGNVARCHAR);

    private final DataSource dataSource;

    public JdbcSqlDataSource(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    @Override
    public ISqlConnection getSqlConnection() {
        Connection connection = open();
        return () -> {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot close the connection", e);
            }
        };
    }

    /**
     * Reads the schema now, through a connection that is closed before returning; the result is a
     * snapshot.
     */
    @Override
    public ISqlIntrospection getIntrospection() {
        List<CreateTableOperator> tables = new ArrayList<>();
        Set<CreateIndexOperator> indexes = new HashSet<>();
        try (Connection connection = open()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String catalog = connection.getCatalog();
            String schema = connection.getSchema();
            for (String table : readTableNames(metaData, catalog, schema)) {
                tables.add(new CreateTableOperator(SqlIdentifier.name(table),
                        readColumns(metaData, catalog, schema, table)));
                indexes.addAll(readIndexes(metaData, catalog, schema, table));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the database schema", e);
        }
        List<CreateTableOperator> tableList = List.copyOf(tables);
        Set<CreateIndexOperator> indexSet = Set.copyOf(indexes);
        return new ISqlIntrospection() {
            @Override
            public List<CreateTableOperator> getTables() {
                return tableList;
            }

            @Override
            public Set<CreateIndexOperator> getIndexes() {
                return indexSet;
            }
        };
    }

    private Connection open() {
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open a connection", e);
        }
    }

    private static List<String> readTableNames(DatabaseMetaData metaData, String catalog, String schema)
            throws SQLException {
        List<String> names = new ArrayList<>();
        // Types are filtered here: H2 2.x calls an ordinary table "BASE TABLE", others "TABLE".
        try (ResultSet rs = metaData.getTables(catalog, pattern(metaData, schema), "%", null)) {
            while (rs.next()) {
                String type = rs.getString("TABLE_TYPE");
                if (("TABLE".equals(type) || "BASE TABLE".equals(type))
                        && inSchema(schema, rs)) {
                    names.add(rs.getString("TABLE_NAME"));
                }
            }
        }
        return names;
    }

    private static List<Column> readColumns(DatabaseMetaData metaData, String catalog, String schema, String table)
            throws SQLException {
        Set<String> primaryKey = new HashSet<>();
        try (ResultSet rs = metaData.getPrimaryKeys(catalog, schema, table)) {
            while (rs.next()) {
                primaryKey.add(rs.getString("COLUMN_NAME"));
            }
        }
        Map<Integer, Column> columns = new TreeMap<>();
        try (ResultSet rs = metaData.getColumns(catalog, pattern(metaData, schema), pattern(metaData, table), "%")) {
            while (rs.next()) {
                // The name is a pattern, so rows of other tables ('_' matches any character) are dropped.
                if (!table.equals(rs.getString("TABLE_NAME")) || !inSchema(schema, rs)) {
                    continue;
                }
                String name = rs.getString("COLUMN_NAME");
                String typeName = rs.getString("TYPE_NAME");
                SqlType type = CHARACTER_TYPES.contains(rs.getInt("DATA_TYPE"))
                        ? SqlType.type(typeName, rs.getInt("COLUMN_SIZE"))
                        : SqlType.type(typeName);
                boolean nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
                columns.put(rs.getInt("ORDINAL_POSITION"), SqlOperators.column(SqlIdentifier.name(name),
                        new ColumnDefinition(type, nullable, primaryKey.contains(name))));
            }
        }
        return List.copyOf(columns.values());
    }

    private static List<CreateIndexOperator> readIndexes(DatabaseMetaData metaData, String catalog, String schema,
            String table) throws SQLException {
        Map<String, Boolean> unique = new LinkedHashMap<>();
        Map<String, Boolean> clustered = new LinkedHashMap<>();
        Map<String, Map<Integer, SqlIdentifier>> columns = new LinkedHashMap<>();
        try (ResultSet rs = metaData.getIndexInfo(catalog, schema, table, false, false)) {
            while (rs.next()) {
                short type = rs.getShort("TYPE");
                String indexName = rs.getString("INDEX_NAME");
                String columnName = rs.getString("COLUMN_NAME");
                if (type == DatabaseMetaData.tableIndexStatistic || indexName == null || columnName == null) {
                    continue;
                }
                unique.put(indexName, !rs.getBoolean("NON_UNIQUE"));
                clustered.put(indexName, type == DatabaseMetaData.tableIndexClustered);
                columns.computeIfAbsent(indexName, name -> new TreeMap<>())
                        .put((int) rs.getShort("ORDINAL_POSITION"), SqlIdentifier.name(columnName));
            }
        }
        List<CreateIndexOperator> result = new ArrayList<>();
        columns.forEach((indexName, indexColumns) -> result.add(new CreateIndexOperator(SqlIdentifier.name(indexName),
                SqlIdentifier.name(table), unique.get(indexName), clustered.get(indexName),
                new ArrayList<>(indexColumns.values()))));
        return result;
    }

    private static boolean inSchema(String schema, ResultSet rs) throws SQLException {
        return schema == null || schema.equals(rs.getString("TABLE_SCHEM"));
    }

    /**
     * Escapes the pattern characters of a name so that it matches only itself.
     */
    private static String pattern(DatabaseMetaData metaData, String name) throws SQLException {
        if (name == null) {
            return null;
        }
        String escape = metaData.getSearchStringEscape();
        if (escape == null || escape.isEmpty()) {
            return name;
        }
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }
}
