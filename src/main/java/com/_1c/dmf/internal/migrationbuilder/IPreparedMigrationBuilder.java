package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.migrationbuilder.IMigrationBuilder;

/**
 * Билдер, способный сгенерировать миграцию на основе подготовленных структур.
 *
 * @param <Entity> - тип сущности модели данных
 */
public interface IPreparedMigrationBuilder<Entity> {

    /**
     * Генерирует миграцию.
     *
     * @return расширенная модель миграции
     */
    IMigrationBuilder.ExtendedMigrationModel<Entity> buildMigration();
}
