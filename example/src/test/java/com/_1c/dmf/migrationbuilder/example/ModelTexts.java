package com._1c.dmf.migrationbuilder.example;

import com._1c.dmf.model.migration.MigrationModel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Test helpers: the SQL-like texts of migration model parts, and the log lines a build prints. */
final class ModelTexts {

    private ModelTexts() {
    }

    /**
     * @return the texts of the parts, for parts whose order the library does not fix
     */
    static Set<String> texts(Collection<?> parts) {
        return parts.stream().map(String::valueOf).collect(Collectors.toSet());
    }

    /**
     * @return the texts of the parts, in their order
     */
    static List<String> textList(Collection<?> parts) {
        return parts.stream().map(String::valueOf).collect(Collectors.toList());
    }

    static Set<String> newTableNames(MigrationModel model) {
        return model.getSchemaCreation().getNewTables().stream().map(table -> table.getName().getName())
                .collect(Collectors.toSet());
    }

    static Set<String> changedTableNames(MigrationModel model) {
        return model.getSchemaCreation().getChangedTables().stream().map(table -> table.getName().getName())
                .collect(Collectors.toSet());
    }

    /**
     * Runs the action with the standard output captured: slf4j-simple writes the library's log
     * lines there (see simplelogger.properties).
     */
    static String captureOut(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
