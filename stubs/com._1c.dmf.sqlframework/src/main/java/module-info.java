/*
 * Stand-in for the data migration framework's SQL framework: data sources with introspection,
 * connections, and the cloning and aggregating visitors over the SQL tree.
 */
module com._1c.dmf.sqlframework {
    requires transitive java.sql;
    requires transitive com._1c.dmf.sql;

    exports com._1c.dmf.sqlframework;
    exports com._1c.dmf.sqlframework.visitor;
}
