/**
 * Treats parameters in this package as non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com.e1c.annotations.ParametersAreNonnullByDefault;
