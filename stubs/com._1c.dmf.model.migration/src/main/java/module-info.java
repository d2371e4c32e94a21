/*
 * Stand-in for the data migration framework's migration model: the immutable result of a build.
 */
module com._1c.dmf.model.migration {
    requires transitive com._1c.dmf.model;
    requires transitive com._1c.dmf.source;
    requires com.google.common;

    exports com._1c.dmf.model.migration;
}
