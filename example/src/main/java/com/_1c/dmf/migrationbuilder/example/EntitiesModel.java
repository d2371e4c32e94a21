/*
 * Holds a host configuration model as an insertion-ordered map from each entity to its fixed
 * attribute list, together with the one compatibility mode the model is built in. Entities are
 * registered through chained add calls, and the base-model getters then hand entities and
 * attributes to the migration builder in registration order.
 */
package com._1c.dmf.migrationbuilder.example;

import com._1c.dmf.model.BaseCompatibilityMode;
import com._1c.dmf.model.BaseEntitiesModel;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configuration model of the host: its entities with their attributes, in one compatibility mode.
 */
public final class EntitiesModel extends BaseEntitiesModel<Entity, Attribute> {

    private final CompatibilityMode compatibilityMode;
    /**
     * A LinkedHashMap keeps entities in the order add registered them, so getEntities returns them
     * in that order.
     */
    private final Map<Entity, List<Attribute>> entities = new LinkedHashMap<>();

    public EntitiesModel(CompatibilityMode compatibilityMode) {
        this.compatibilityMode = compatibilityMode;
    }

    /**
     * Adding an entity again replaces its attribute list; List.of throws NullPointerException on a
     * null attribute.
     */
    public EntitiesModel add(Entity entity, Attribute... attributes) {
        entities.put(entity, List.of(attributes));
        return this;
    }

    public boolean contains(Entity entity) {
        return entities.containsKey(entity);
    }

    @Override
    public Collection<Entity> getEntities() {
        return entities.keySet();
    }

    @Override
    public List<Attribute> getEntityAttributes(Entity entity) {
        // An entity that was never added yields null.
        return entities.get(entity);
    }

    @Override
    public BaseCompatibilityMode getCompatibilityMode() {
        return compatibilityMode;
    }
}
