/* Stand-in for the data migration framework's configuration model: a compatibility mode. */
package com._1c.dmf.model;

/**
 * Marker for a compatibility mode of a configuration model; the host supplies the values, which
 * are compared with {@code equals}.
 */
public interface BaseCompatibilityMode {
}
