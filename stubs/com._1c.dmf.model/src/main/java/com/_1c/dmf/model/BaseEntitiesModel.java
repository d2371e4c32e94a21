/* Stand-in for the data migration framework's configuration model: a model of entities. */
package com._1c.dmf.model;

import java.util.Collection;
import java.util.List;

/**
 * A configuration model the host fills: its entities, their attributes and the compatibility mode.
 *
 * @param <Entity> type of the entities
 * @param <Attribute> type of the entities' attributes
 */
public abstract class BaseEntitiesModel<Entity, Attribute> {
    /** @return every entity of the model */
    public abstract Collection<Entity> getEntities();

    /**
     * @param entity an entity of this model
     * @return the attributes of the entity, in their order
     */
    public abstract List<Attribute> getEntityAttributes(Entity entity);

    /** @return the compatibility mode the model is built for */
    public abstract BaseCompatibilityMode getCompatibilityMode();
}
