/**
 * Method and constructor parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.migrationbuilder.mapping;

import com.e1c.annotations.ParametersAreNonnullByDefault;
