/*
 * Column object in the db space whose projections are IDbColumnProjection. It is owned by an
 * IDbTable and compared by identity.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

public interface IDbColumn extends IDbObject<IDbColumnProjection> {
}
