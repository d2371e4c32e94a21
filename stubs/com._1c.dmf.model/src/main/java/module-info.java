/*
 * Stand-in for the data migration framework's configuration model types that the host fills.
 */
module com._1c.dmf.model {
    requires transitive com._1c.dmf.common;
    requires transitive com.e1c.annotations;

    exports com._1c.dmf.model;
}
