/*
 * Base implementation of IDbObject that keeps projections in an EnumMap keyed by DbPosition, so
 * each position holds at most one projection and iteration follows enum order. Every mutator
 * checks its preconditions first, such as non-null arguments and whether a position is present or
 * absent, and throws before touching the map. Merging joins two objects whose positions do not
 * overlap. mergeDbObjects finds both objects in the caller's collection, removes the source one
 * and copies its projections into the target one. internalMerge is a hook that runs just before
 * that copy.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectProjection;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;

import java8.util.stream.StreamSupport;

public abstract class DbObject<T extends IDbObjectProjection> implements IDbObject<T> {
    /**
     * Values are never null, because the constructor and addProjection check them and moves and
     * merges only copy existing values, so containsKey and get always agree.
     */
    private final Map<DbPosition, T> projections = Maps.newEnumMap(DbPosition.class);

    /**
     * Every object starts with exactly one projection; further ones come only from addProjection
     * or merge.
     */
    protected DbObject(DbPosition position, T projection) {
        Preconditions.checkNotNull(position, "position must not be null");
        Preconditions.checkNotNull(projection, "projection must not be null");
        projections.put(position, projection);
    }

    @Override
    public void addProjection(DbPosition position, T projection) {
        Preconditions.checkNotNull(projection, "projection must not be null");
        // presentIn also rejects a null position. Adding to an occupied position is an error
        // rather than a replacement.
        Preconditions.checkArgument(!presentIn(position), "This object %s must not present in position %s", this, position);
        projections.put(position, projection);
    }

    /**
     * Перемещает проекцию {@link IDbObject} из одного расположения в другое.
     *
     * @param from из какого расположения перемещать
     * @param to  в какое расположение перемещать
     */
    @Override
    public void moveProjection(DbPosition from, DbPosition to) {
        Preconditions.checkNotNull(from, "from must not be null");
        // Rejects equal positions with a clear message. A null target position fails in the
        // presentIn check two lines below.
        Preconditions.checkArgument(!from.equals(to), "from must not equal to");
        Preconditions.checkArgument(presentIn(from), "This object %s must present in position %s", this, from);
        Preconditions.checkArgument(!presentIn(to), "This object %s must not present in position %s", this, to);

        // The same projection object is moved, not copied. The map size does not change.
        projections.put(to, projections.get(from));
        projections.remove(from);
    }

    /**
     * Удаляет проекцию из указанного расположения
     *
     * @param position расположение
     */
    @Override
    public void deleteProjection(DbPosition position) {
        // May leave the object with no projection at all, after which getProjections is empty and
        // toString is an empty string.
        Preconditions.checkArgument(presentIn(position), "This object %s must present in position %s", this, position);

        projections.remove(position);
    }

    /**
     * @param position расположение
     * @return есть ли проекция в данном расположении
     */
    @Override
    public boolean presentIn(DbPosition position) {
        Preconditions.checkNotNull(position, "position must not be null");
        return projections.containsKey(position);
    }

    @Override
    public boolean presentOnlyIn(DbPosition position) {
        Preconditions.checkNotNull(position, "position must not be null");
        // For {SOURCE}, this is true for SOURCE. For {SOURCE, TARGET}, it is false for both
        // positions.
        return projections.containsKey(position) && projections.size() == 1;
    }

    /**
     * Возвращает проекцию, в указанном расположении
     *
     * @param position расположение
     * @return проекция
     */
    @Override
    public T projectOn(DbPosition position) {
        // Throws IllegalArgumentException instead of returning null for an absent position.
        Preconditions.checkArgument(presentIn(position), "This object %s must present in position %s", this, position);
        return projections.get(position);
    }

    @Override
    public String toString() {
        // Lists each projection with its position in enum order, for example "x(SOURCE),
        // x(TARGET)" when the projection prints as x.
        return Joiner.on(", ").join(StreamSupport.stream(projections.keySet())
                .map(dbPosition -> projectOn(dbPosition) + "(" + dbPosition + ")")
                .iterator());
    }

    protected final void merge(DbObject<T> sourceDbObject) {
        Preconditions.checkNotNull(sourceDbObject, "sourceDbObject must not be null");
        // A shared position would let putAll overwrite this object's own projection, so any
        // overlap is rejected up front.
        Preconditions.checkArgument(Sets.intersection(sourceDbObject.projections.keySet(), projections.keySet()).isEmpty(),
                "Intersection of this (%s) positions and sourceDbObject positions (%s) must be empty",
                this, sourceDbObject);
        // Runs before the projections are copied, so an override still sees only this object's own
        // positions and can read the other object's state.
        internalMerge(sourceDbObject);
        projections.putAll(sourceDbObject.projections);
    }

    /**
     * Does nothing by default; subclasses override it to carry over their own data.
     */
    protected void internalMerge(DbObject<T> sourceDbObject) {
    }

    /**
     * Мержим два одинаковых объекта {@link IDbObject} с проекциями в разных расположениях.
     * После мержа останется 1 сущность с обоими позициями.
     * <p>
     * Использовать с осторожностью
     *
     * @param list         список обрабатываемых сущностей, не ноль!
     * @param sourceObject исходный объект
     * @param targetObject целевой объект
     * @param <P>          класс проекции
     * @param <O>          класс сущности
     * @return какой объект оставили после мержа
     * @see #merge(DbObject)
     */
    public static <P extends IDbObjectProjection, O extends DbObject<P>>
    O mergeDbObjects(Collection<O> list, IDbObject<P> sourceObject, IDbObject<P> targetObject) {
        Preconditions.checkNotNull(list, "list must not be null");
        Preconditions.checkNotNull(sourceObject, "sourceObject must not be null");
        Preconditions.checkNotNull(targetObject, "targetObject must not be null");
        // Rejects merging an object with itself.
        Preconditions.checkArgument(!sourceObject.equals(targetObject), "sourceObject and targetObject must not equal");

        // findObject only checks membership and returns the argument itself, cast to O.
        O sourceDbObject = findObject(list, sourceObject);
        O targetDbObject = findObject(list, targetObject);
        // Removes the source object from the collection before the merge. The removed object keeps
        // its own map, so callers must continue with the returned target object.
        list.remove(sourceDbObject);
        targetDbObject.merge(sourceDbObject);
        return targetDbObject;
    }

    /**
     * Membership is tested with list.contains, meaning equals. A missing object throws
     * NoSuchElementException; otherwise obj itself is returned through an unchecked cast, not the
     * matching element in list.
     */
    public static <O> O findObject(Collection<O> list, Object obj) {
        Preconditions.checkNotNull(list, "list must not be null");
        Preconditions.checkNotNull(obj, "obj must not be null");

        if (!list.contains(obj)) {
            throw new NoSuchElementException(IMessagesList.Messages.collection_does_not_contain_object(obj));
        }

        return (O)obj;
    }
}
