package com._1c.dmf.migrationbuilder.example;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.migrationbuilder.IMigrationBuilder.ExtendedMigrationModel;
import com._1c.dmf.migrationbuilder.MigrationBuilder;
import com._1c.dmf.migrationbuilder.example.Expression.Attr;
import com._1c.dmf.migrationbuilder.example.Expression.Service;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.ServiceKind;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's side of one migration, as the platform would assemble it: the source and target
 * models with their database mappings, the migrations, the controls, the entity groups and the
 * separation model. It starts the migration builder with the host's parts.
 */
public final class Setup {

    public final EntitiesModel source;
    public final EntitiesModel target;
    public final ModelDatabaseMapping sourceMapping;
    public final ModelDatabaseMapping targetMapping;
    public final SeparationModel separation = new SeparationModel();

    private final List<Migration<Entity, Attribute, RowSource, Filter, Expression>> migrations = new ArrayList<>();
    private final List<Control<RowSource>> controls = new ArrayList<>();
    private final ImmutableSet.Builder<ImmutableSet<Entity>> sourceGroups = ImmutableSet.builder();
    private final ImmutableSet.Builder<ImmutableSet<Entity>> targetGroups = ImmutableSet.builder();

    public Setup(CompatibilityMode sourceMode, CompatibilityMode targetMode) {
        source = new EntitiesModel(sourceMode);
        target = new EntitiesModel(targetMode);
        sourceMapping = new ModelDatabaseMapping(source);
        targetMapping = new ModelDatabaseMapping(target);
    }

    /**
     * Fills the target entity from the row source; the ID comes from the row source's ID.
     */
    public Setup migrate(Entity entity, RowSource from, Map<Attribute, Expression> attributes, Filter... filters) {
        migrations.add(new Migration<>(entity, from, List.of(filters), attributes,
                Map.of(ServiceKind.ID, new Service(ServiceKind.ID))));
        return this;
    }

    /**
     * Fills a kept entity from its source rows, each attribute from the source attribute of the
     * same name.
     */
    public Setup copy(Entity entity) {
        Map<Attribute, Expression> attributes = new LinkedHashMap<>();
        for (Attribute attribute : target.getEntityAttributes(entity)) {
            for (Attribute old : source.getEntityAttributes(entity)) {
                if (old.name().equals(attribute.name())) {
                    attributes.put(attribute, new Attr(old));
                }
            }
        }
        return migrate(entity, new RowSource.EntityRows(entity), attributes);
    }

    public Setup control(RowSource rowSource, boolean critical, String code, String description) {
        controls.add(new Control<>(rowSource, critical, new ControlStaticInfo(code, description)));
        return this;
    }

    /**
     * Puts the entities into one group, on each side among the entities that side has.
     */
    public Setup group(Entity... entities) {
        ImmutableSet.Builder<Entity> sourceGroup = ImmutableSet.builder();
        ImmutableSet.Builder<Entity> targetGroup = ImmutableSet.builder();
        for (Entity entity : entities) {
            if (source.contains(entity)) {
                sourceGroup.add(entity);
            }
            if (target.contains(entity)) {
                targetGroup.add(entity);
            }
        }
        sourceGroups.add(sourceGroup.build());
        targetGroups.add(targetGroup.build());
        return this;
    }

    public ChangesModel<EntitiesModel, Entity, Migration<Entity, Attribute, RowSource, Filter, Expression>,
            Control<RowSource>> changesModel() {
        return new ChangesModel<>(source, target, sourceGroups.build(), targetGroups.build(), migrations, controls);
    }

    /**
     * @return a database that holds the source schema
     */
    public H2Database createDatabase() {
        return H2Database.create(source, sourceMapping);
    }

    public MigrationBuilder<Entity, Attribute, Expression, Filter, RowSource, String, EntitiesModel,
            Migration<Entity, Attribute, RowSource, Filter, Expression>, ChangesModel<EntitiesModel, Entity,
            Migration<Entity, Attribute, RowSource, Filter, Expression>, Control<RowSource>>> builder(
            ISqlDataSource sqlDataSource, DatabaseType databaseType) {
        return new MigrationBuilder<>(sqlDataSource, databaseType, new SourceProcessorFactory(), separation,
                new EvaluationServiceFactory(), new TemporaryRowSourceCollector());
    }

    public ExtendedMigrationModel<Entity> build(DatabaseType databaseType, H2Database database) {
        return builder(database.sqlDataSource(), databaseType).buildMigration(changesModel(), sourceMapping,
                targetMapping);
    }

    /**
     * Builds the migration over a new database with the source schema.
     */
    public ExtendedMigrationModel<Entity> build(DatabaseType databaseType) {
        return build(databaseType, createDatabase());
    }
}
