/*
 * Stand-in for the data migration framework's changes model: how the rows of one target entity
 * are computed.
 */
package com._1c.dmf.model.changes;

import com._1c.dmf.model.ServiceKind;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A migration rule: the target entity, the rows it is filled from, their filters and the
 * expression of each attribute and service column.
 *
 * @param <Entity> type of the entities
 * @param <Attribute> type of the attributes
 * @param <RowSource> type of the row sources
 * @param <BooleanExpression> type of the filters
 * @param <Expression> type of the column expressions
 */
public class Migration<Entity, Attribute, RowSource, BooleanExpression, Expression> {
    private final Entity entity;
    private final RowSource rowSource;
    private final ImmutableList<BooleanExpression> filters;
    private final ImmutableMap<Attribute, Expression> attributeExpressions;
    private final ImmutableMap<ServiceKind, Expression> serviceExpressions;

    /**
     * @param entity the target entity
     * @param rowSource the rows the entity is filled from
     * @param filters conditions the rows must meet (all of them)
     * @param attributeExpressions the expression of each filled attribute
     * @param serviceExpressions the expression of each filled service column
     */
    public Migration(Entity entity, RowSource rowSource, List<BooleanExpression> filters,
            Map<Attribute, Expression> attributeExpressions, Map<ServiceKind, Expression> serviceExpressions) {
        this.entity = Objects.requireNonNull(entity, "entity must not be null");
        this.rowSource = Objects.requireNonNull(rowSource, "rowSource must not be null");
        this.filters = ImmutableList.copyOf(filters);
        this.attributeExpressions = ImmutableMap.copyOf(attributeExpressions);
        this.serviceExpressions = ImmutableMap.copyOf(serviceExpressions);
    }

    /** @return the target entity */
    public Entity getEntity() {
        return entity;
    }

    /** @return the rows the entity is filled from */
    public RowSource getRowSource() {
        return rowSource;
    }

    /** @return the filters of the rows */
    public List<BooleanExpression> getFilters() {
        return filters;
    }

    /**
     * @param attribute an attribute of the target entity
     * @return its expression, or null if the rule does not fill it
     */
    @Nullable
    public Expression getAttributeExpression(Attribute attribute) {
        return attributeExpressions.get(attribute);
    }

    /**
     * @param serviceKind a service column kind
     * @return its expression, or null if the rule does not fill it
     */
    @Nullable
    public Expression getServiceExpression(ServiceKind serviceKind) {
        return serviceExpressions.get(serviceKind);
    }

    /** @return the expressions of every filled service column */
    public Collection<Expression> getServiceExpressions() {
        return serviceExpressions.values();
    }
}
