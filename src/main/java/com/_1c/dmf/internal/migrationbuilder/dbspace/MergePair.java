/*
 * Candidate for merging: an object taken from the source side and an object taken from the target
 * side. Pairs are values, because MergingMap collects them into an ImmutableSet.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com.google.common.base.Preconditions;

/**
 * Пара объектов (из исходного и из целевого состояния), которые могут быть слиты в один.
 *
 * @param <T> тип объекта
 */
public class MergePair<T> {
    private final T fromSource;
    private final T fromTarget;

    public MergePair(T fromSource, T fromTarget) {
        Preconditions.checkNotNull(fromSource, "fromSource must not be null");
        Preconditions.checkNotNull(fromTarget, "fromTarget must not be null");
        this.fromSource = fromSource;
        this.fromTarget = fromTarget;
    }

    public T getFromSource() {
        return fromSource;
    }

    public T getFromTarget() {
        return fromTarget;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class, so a plain pair never equals a subclass pair with extra fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MergePair<?> that = (MergePair<?>) o;

        return fromSource.equals(that.fromSource) && fromTarget.equals(that.fromTarget);
    }

    @Override
    public int hashCode() {
        int result = fromSource.hashCode();
        result = 31 * result + fromTarget.hashCode();
        return result;
    }
}
