/**
 * Parameters throughout the package are treated as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com.e1c.annotations.ParametersAreNonnullByDefault;
