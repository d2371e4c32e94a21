/*
 * Stand-in for the data migration framework's changes model: two entities models, their entity
 * groups, migrations and controls.
 */
module com._1c.dmf.model.changes {
    requires transitive com._1c.dmf.model;
    requires transitive com.google.common;

    exports com._1c.dmf.model.changes;
}
