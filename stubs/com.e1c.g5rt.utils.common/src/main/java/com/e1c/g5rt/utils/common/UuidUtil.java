/* Stand-in for the platform's common runtime utilities: UUID creation. */
package com.e1c.g5rt.utils.common;

import java.util.UUID;

/**
 * UUID helpers.
 */
public final class UuidUtil {
    private UuidUtil() {
    }

    /**
     * @return a new random (version 4) UUID
     */
    public static UUID createRandomUUID() {
        return UUID.randomUUID();
    }
}
