/*
 * Defines a database object that holds at most one projection per DbPosition, such as SOURCE and
 * TARGET, and lets callers add, move, delete and query those projections. The default methods are
 * shortcuts: they either fix the position to SOURCE or TARGET, or build the projection list by
 * asking presentIn and then projectOn for every position. Callers should test presence before
 * asking for a projection, because projectOn is expected to fail for an absent position.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;

/**
 * Один из типов объектов БД.
 * <p>
 * Отличается от {@link IDbObjectProjection} тем, что может жить в режиме Source и Target и
 * единственным образом содержит в себе DbObjectProjection, применимый к DbPosition
 */
public interface IDbObject<T extends IDbObjectProjection> {
    /**
     * Добавляет проекцию для объекта БД
     * @param position расположение проекции
     * @param projection проекция
     */
    void addProjection(DbPosition position, T projection);

    /**
     * Перемещает проекцию
     * @param from из
     * @param to в
     */
    void moveProjection(DbPosition from, DbPosition to);
    /**
     * Удаляет проекцию
     * @param position расположение
     */
    void deleteProjection(DbPosition position);

    /**
     * Содержит проекцию в указанном расположении
     * @param position расположение проекции
     * @return проекцию
     */
    T projectOn(DbPosition position);

    /**
     * Проверяет на наличие проекции
     * @param position расположение
     * @return есть ли такая проекция
     */
    boolean presentIn(DbPosition position);

    /**
     * Проверяет объект на уникальность в указанном расположении
     * @param position расположение проекции
     * @return единственна ли проекция
     */
    boolean presentOnlyIn(DbPosition position);
    boolean isTemporary();

    /**
     * Проекции доступные для данного объекта
     * @return список проекций
     */
    default List<T> getProjections() {
        // Walks DbPosition.values() in declaration order and keeps only positions that hold a
        // projection, so the list has at most one entry per position, follows enum order, and is
        // empty when the object has no projection.
        return RefStreams.of(DbPosition.values())
                .filter(this::presentIn)
                .map(this::projectOn)
                .collect(Collectors.toList());
    }
    /**
     * Проекция в исходном состоянии
     * @return проекция в исходном состоянии
     */
    default T onSource() {
        // Delegates to projectOn with no presence check of its own, so call presentInSource first
        // when the source projection may be missing.
        return projectOn(DbPosition.SOURCE);
    }
    /**
     * Проекция в целевом состоянии
     * @return проекция в целевом состоянии
     */
    default T onTarget() {
        // Same as onSource but for TARGET; check presentInTarget first when the target projection
        // may be missing.
        return projectOn(DbPosition.TARGET);
    }
    /**
     * Проверяет наличие в исходном состоянии
     * @return есть ли такая проекция что для нее представление так же в исходном состоянии
     */
    default boolean presentInSource() {
        return presentIn(DbPosition.SOURCE);
    }
    /**
     * Проверяет наличие в целевом состоянии
     * @return есть ли такая проекция что для нее представление так же в целевом состоянии
     */
    default boolean presentInTarget() {
        return presentIn(DbPosition.TARGET);
    }
    /**
     * Проверяет уникальность для исходного состояния
     * @return единственна ли проекция в исходном представлении
     */
    default boolean presentOnlyInSource() {
        // True only when SOURCE is the single position held; an object present in both SOURCE and
        // TARGET gives false here.
        return presentOnlyIn(DbPosition.SOURCE);
    }
    /**
     * Проверяет уникальность для целевого состояния
     * @return единственна ли проекция в целевом представлении
     */
    default boolean presentOnlyInTarget() {
        return presentOnlyIn(DbPosition.TARGET);
    }
}
