/*
 * Validates and cleans up transfers that have no columns. An empty transfer within one table is
 * removed. An empty transfer of any other kind aborts with an error naming its target table.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com.google.common.collect.Lists;

import java.util.List;

import java8.util.stream.StreamSupport;

public class EmptyDbTransfersOptimizer implements IDbSpaceOptimizer
{
	@Override
	public void optimize(IDbSpace dbSpace)
	{
		// Нужно убрать все интра-трансфера без колонок,
		// остальные трансферы без колонок считаются ошибкой
		List<IDbTransfer> emptyTransfers = Lists.newArrayList();

		for (IDbTransfer dbTransfer : dbSpace.getTransfers())
		{
			if (dbTransfer.getColumns().isEmpty())
			{
				if (!dbTransfer.isIntraTable())
				{
					throw new MigrationBuilderException(
							IMessagesList.Messages.transfer_for_table_has_no_columns(dbTransfer.getTargetTable()));
				}
				
				emptyTransfers.add(dbTransfer);
			}
		}
		// Removal waits until the loop ends, so dbSpace is not modified while its transfers are
		// being iterated, and a thrown error leaves every transfer in place.
		StreamSupport.stream(emptyTransfers).forEach(dbSpace::remove);
	}
}
