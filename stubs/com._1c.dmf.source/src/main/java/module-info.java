/*
 * Stand-in for the data migration framework's Source tree: row sources and expressions processed
 * by the server, which may carry pieces of SQL.
 */
module com._1c.dmf.source {
    requires transitive com._1c.dmf.sql;

    exports com._1c.dmf.source;
    exports com._1c.dmf.source.expression;
}
