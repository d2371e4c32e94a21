/**
 * Marks parameters in this package as non-null unless they are annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.internal.migrationbuilder.mergingconditions;

import com.e1c.annotations.ParametersAreNonnullByDefault;
