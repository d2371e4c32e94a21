package com._1c.dmf.migrationbuilder.example;

/**
 * An entity of the host's configuration model, known by its name. The same entity stands in the
 * source and the target model when it is kept.
 */
public record Entity(String name) {

    @Override
    public String toString() {
        return name;
    }
}
