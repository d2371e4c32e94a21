/**
 * Declares the migration builder module: its required modules, the three packages forming its
 * public API, and internal packages opened for reflection to the i18n module only.
 */
module com._1c.dmf.migrationbuilder {
	// Transitive, so modules reading this one also read the stream backport used in its API.
	requires transitive streamsupport_all;
	
	requires com.e1c.g5i18n;
	requires com.e1c.g5rt.utils.common;
	requires org.slf4j;
	requires com._1c.chassis.gears;
	requires com._1c.dmf.model;
	requires com._1c.dmf.source;
	requires transitive com._1c.dmf.sourceframework;
	requires com._1c.dmf.sql;
	requires transitive com._1c.dmf.sqlframework;
	requires transitive com._1c.dmf.model.changes;
	requires transitive com._1c.dmf.model.migration;


	exports com._1c.dmf.migrationbuilder;
	exports com._1c.dmf.migrationbuilder.mapping;
	exports com._1c.dmf.migrationbuilder.evaluation;

	// Opens grants runtime reflective access without exporting these packages for compilation.
	opens com._1c.dmf.internal.migrationbuilder to com.e1c.g5i18n;
	opens com._1c.dmf.internal.migrationbuilder.dbspace.impl to com.e1c.g5i18n;
	opens com._1c.dmf.internal.migrationbuilder.dbspacebuilders to com.e1c.g5i18n;
	opens com._1c.dmf.internal.migrationbuilder.dbspaceconvertor to com.e1c.g5i18n;
	opens com._1c.dmf.internal.migrationbuilder.mergingconditions to com.e1c.g5i18n;
	opens com._1c.dmf.internal.migrationbuilder.optimizers to com.e1c.g5i18n;
	opens com._1c.dmf.migrationbuilder to com.e1c.g5i18n;
}
