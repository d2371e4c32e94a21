/*
 * Registers groups of tables in one position of the db space. Each set of entities is turned into
 * the list of tables that the changes mapping holds for those entities in that position, and that
 * list is added as one table group. The mapping must already map every grouped entity, so table
 * building has to run first.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class DbTableGroupsBuilder<Entity, ChangesModelMapping extends IChangesModelMapping<Entity, ?, ?, ?, ?>>
		implements IDbSpaceBuilder<ChangesModelMapping> {

	private final DbPosition position;
	private final ImmutableSet<ImmutableSet<Entity>> entityGroups;

	public DbTableGroupsBuilder(DbPosition position, ImmutableSet<ImmutableSet<Entity>> entityGroups) {
		Preconditions.checkNotNull(position, "position must not be null"); //$NON-NLS-1$
		Preconditions.checkNotNull(entityGroups, "entityGroups must not be null"); //$NON-NLS-1$
		this.position = position;
		this.entityGroups = entityGroups;
	}

	@Override
	public void build(IDbSpace dbSpace, ChangesModelMapping mapping) {
		// Each inner set becomes one group, so an empty entity set still adds an empty group.
		StreamSupport.stream(entityGroups)
				.map(
						s -> StreamSupport.stream(s).map(entity -> mapping.getTableByEntity(position, entity))
								.collect(Collectors.toList()))
				.forEach(list -> dbSpace.addTableGroup(position, list));
	}

}
