/*
 * Column of a DbTable. It is created with one projection, may be temporary (a helper column that
 * exists only on the target side during the migration), and compares by identity like every
 * DbObject.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;

/**
 * A table column with a projection per position.
 */
public class DbColumn extends DbObject<IDbColumnProjection> implements IDbColumn {

	private final boolean temporary;

	public DbColumn(DbPosition position, IDbColumnProjection projection, boolean temporary) {
		super(position, projection);
		this.temporary = temporary;
	}

	@Override
	public boolean isTemporary() {
		return temporary;
	}
}
