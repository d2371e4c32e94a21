@ParametersAreNonnullByDefault
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com.e1c.annotations.ParametersAreNonnullByDefault;
