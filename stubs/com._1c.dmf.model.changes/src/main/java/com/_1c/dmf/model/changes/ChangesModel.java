/*
 * Stand-in for the data migration framework's changes model: the source and target entities
 * models, their entity groups, the migrations and the controls.
 */
package com._1c.dmf.model.changes;

import com._1c.dmf.model.BaseEntitiesModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Objects;

/**
 * What changes between two versions of a configuration, as the host describes it.
 *
 * @param <EntitiesModel> type of the source and target models
 * @param <Entity> type of the entities
 * @param <Migration> type of the migration rules
 * @param <Control> type of the data controls
 */
public class ChangesModel<EntitiesModel extends BaseEntitiesModel<Entity, ?>, Entity,
        Migration extends com._1c.dmf.model.changes.Migration<Entity, ?, ?, ?, ?>,
        Control extends com._1c.dmf.model.changes.Control<?>> {
    private final EntitiesModel source;
    private final EntitiesModel target;
    private final ImmutableSet<ImmutableSet<Entity>> sourceEntityRelations;
    private final ImmutableSet<ImmutableSet<Entity>> targetEntityRelations;
    private final ImmutableList<Migration> migrations;
    private final ImmutableList<Control> controls;

    /**
     * @param source the model before the change
     * @param target the model after the change
     * @param sourceEntityRelations groups of related entities of the source model
     * @param targetEntityRelations groups of related entities of the target model
     * @param migrations the migration rules, in order
     * @param controls the data controls, in order
     */
    public ChangesModel(EntitiesModel source, EntitiesModel target,
            ImmutableSet<ImmutableSet<Entity>> sourceEntityRelations,
            ImmutableSet<ImmutableSet<Entity>> targetEntityRelations,
            List<Migration> migrations, List<Control> controls) {
        this.source = Objects.requireNonNull(source, "source must not be null");
        this.target = Objects.requireNonNull(target, "target must not be null");
        this.sourceEntityRelations = Objects.requireNonNull(sourceEntityRelations,
                "sourceEntityRelations must not be null");
        this.targetEntityRelations = Objects.requireNonNull(targetEntityRelations,
                "targetEntityRelations must not be null");
        this.migrations = ImmutableList.copyOf(migrations);
        this.controls = ImmutableList.copyOf(controls);
    }

    /** @return the model before the change */
    public EntitiesModel getSource() {
        return source;
    }

    /** @return the model after the change */
    public EntitiesModel getTarget() {
        return target;
    }

    /** @return groups of related entities of the source model */
    public ImmutableSet<ImmutableSet<Entity>> getSourceEntityRelations() {
        return sourceEntityRelations;
    }

    /** @return groups of related entities of the target model */
    public ImmutableSet<ImmutableSet<Entity>> getTargetEntityRelations() {
        return targetEntityRelations;
    }

    /** @return the migration rules, in order */
    public List<Migration> getMigrations() {
        return migrations;
    }

    /** @return the data controls, in order */
    public List<Control> getControls() {
        return controls;
    }
}
