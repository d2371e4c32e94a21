/* Stand-in for the data migration framework's configuration model: kinds of service column. */
package com._1c.dmf.model;

/**
 * The service (non-attribute) columns an entity's table may have.
 */
public enum ServiceKind {
    ID
}
