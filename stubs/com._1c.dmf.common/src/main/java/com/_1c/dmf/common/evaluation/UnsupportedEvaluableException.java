/* Stand-in for the data migration framework's evaluation types: the "cannot evaluate" signal. */
package com._1c.dmf.common.evaluation;

/**
 * Thrown when an expression cannot be evaluated in the requested form (for example, as SQL).
 */
public class UnsupportedEvaluableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what could not be evaluated
     */
    public UnsupportedEvaluableException(String message) {
        super(message);
    }
}
