/*
 * Stand-in for the data migration framework's Source framework: source processors and visitors
 * that apply SQL visitors to the SQL inside a Source tree.
 */
module com._1c.dmf.sourceframework {
    requires transitive com._1c.dmf.source;
    requires transitive com._1c.dmf.sqlframework;

    exports com._1c.dmf.sourceframework;
    exports com._1c.dmf.sourceframework.visitor;
}
