/*
 * Removes the projection at a given position from the columns of tables that exist only at that
 * position. The position is fixed at construction and checked for null. optimize walks every such
 * non-temporary table and deletes that projection from each non-temporary column present there.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com.google.common.base.Preconditions;

import java8.util.stream.StreamSupport;

public class DeleteColumnsProjectionsOptimizer implements IDbSpaceOptimizer
{
	private final DbPosition position;

	public DeleteColumnsProjectionsOptimizer(DbPosition position)
	{
		Preconditions.checkNotNull(position, "position must not be null");

		this.position = position;
	}

	@Override
	public void optimize(IDbSpace dbSpace)
	{
		StreamSupport.stream(dbSpace.getTables())
				.filter(dbTable -> dbTable.presentOnlyIn(position) && !dbTable.isTemporary())
				.flatMap(dbTable -> StreamSupport.stream(dbTable.getColumns()))
				// Исключаем временные колонки
				.filter(dbObject -> dbObject.presentIn(position) && !dbObject.isTemporary())
				.forEach(dbObject -> dbObject.deleteProjection(position));
	}
}
