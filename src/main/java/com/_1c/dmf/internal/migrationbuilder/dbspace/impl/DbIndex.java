/*
 * Index of a DbTable. It is created with one projection, is never temporary, and compares by
 * identity like every DbObject.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;

/**
 * A table index with a projection per position.
 */
public class DbIndex extends DbObject<IDbIndexProjection> implements IDbIndex {

	public DbIndex(DbPosition position, IDbIndexProjection projection) {
		super(position, projection);
	}

	@Override
	public boolean isTemporary() {
		return false;
	}
}
