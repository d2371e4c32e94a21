/**
 * Every method parameter in this package is treated as non-null by default.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.internal.migrationbuilder;

import com.e1c.annotations.ParametersAreNonnullByDefault;
