/**
 * Applies ParametersAreNonnullByDefault to every type in this package.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com.e1c.annotations.ParametersAreNonnullByDefault;
