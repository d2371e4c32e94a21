/*
 * Unchecked error that stops a migration build: an invalid db space, a change the builder does not
 * support, a live schema that does not match the model, and the like. The message is already
 * localized by the caller.
 */
package com._1c.dmf.migrationbuilder;

/**
 * Ошибка построения миграции.
 */
public class MigrationBuilderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message локализованное описание ошибки
     */
    public MigrationBuilderException(String message) {
        super(message);
    }
}
