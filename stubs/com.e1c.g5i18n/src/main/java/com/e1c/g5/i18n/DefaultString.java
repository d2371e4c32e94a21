/* Stand-in for the platform's localization module: the default text of a localizable message. */
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text a message method returns; {@code {n}} is replaced by the n-th argument of the call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString {
    /**
     * @return the message text with {@code {0}}, {@code {1}}, ... placeholders
     */
    String value();
}
