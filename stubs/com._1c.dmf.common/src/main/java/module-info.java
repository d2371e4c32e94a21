/*
 * Stand-in for the data migration framework's common types: database types, pairs, dependency
 * graphs with topological sorting, and the evaluation exception.
 */
module com._1c.dmf.common {
    requires transitive streamsupport_all;

    exports com._1c.dmf.common;
    exports com._1c.dmf.common.evaluation;
    exports com._1c.dmf.common.graph;
}
