/*
 * Stand-in for the platform's localization module: implements message interfaces with a dynamic
 * proxy that returns each method's @DefaultString text with the arguments filled in.
 */
package com.e1c.g5.i18n;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates implementations of {@link Localizable} message interfaces.
 */
public final class LocalizableFactory {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

    private LocalizableFactory() {
    }

    /**
     * Returns an implementation of the interface whose methods return their {@link DefaultString}
     * text, each {@code {n}} replaced by {@code String.valueOf(args[n])} (placeholders without an
     * argument are left as they are).
     *
     * @param messagesInterface the message interface, not null
     * @return the implementation, never null
     */
    public static <T> T create(Class<T> messagesInterface) {
        Objects.requireNonNull(messagesInterface, "messagesInterface must not be null");
        if (!messagesInterface.isInterface()) {
            throw new IllegalArgumentException(messagesInterface.getName() + " is not an interface");
        }
        InvocationHandler handler = (proxy, method, args) -> invoke(messagesInterface, proxy, method, args);
        return messagesInterface.cast(Proxy.newProxyInstance(
            messagesInterface.getClassLoader(), new Class<?>[] { messagesInterface }, handler));
    }

    private static Object invoke(Class<?> messagesInterface, Object proxy, Method method, Object[] args) {
        Object[] arguments = args == null ? new Object[0] : args;
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == arguments[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "Localizable messages " + messagesInterface.getName();
                default:
                    throw new UnsupportedOperationException(method.toString());
            }
        }
        DefaultString text = method.getAnnotation(DefaultString.class);
        if (text == null) {
            throw new UnsupportedOperationException("No @DefaultString on " + method);
        }
        return format(text.value(), arguments);
    }

    private static String format(String pattern, Object[] arguments) {
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String group = matcher.group(1);
            int index = group.length() > 9 ? -1 : Integer.parseInt(group);
            String replacement = index >= 0 && index < arguments.length
                ? String.valueOf(arguments[index])
                : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
