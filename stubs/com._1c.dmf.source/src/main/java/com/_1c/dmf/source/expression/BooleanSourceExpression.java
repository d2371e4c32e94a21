/* Stand-in for the DMF Source tree: the base of conditions over row sources. */
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * A source expression of boolean value, usable as a filter.
 */
public abstract class BooleanSourceExpression extends SourceExpression {
}
