package com._1c.dmf.migrationbuilder.example;

/**
 * An attribute of an entity: its name, its kind of value and, for strings, its length.
 */
public record Attribute(String name, Kind kind, int length, boolean nullable) {

    /**
     * The kinds of values an attribute holds.
     */
    public enum Kind {
        NUMBER, STRING, BOOLEAN
    }

    public static Attribute number(String name) {
        return new Attribute(name, Kind.NUMBER, 0, false);
    }

    public static Attribute string(String name, int length) {
        return new Attribute(name, Kind.STRING, length, false);
    }

    public static Attribute bool(String name) {
        return new Attribute(name, Kind.BOOLEAN, 0, false);
    }

    /**
     * @return the same attribute, allowing NULL
     */
    public Attribute allowingNull() {
        return new Attribute(name, kind, length, true);
    }

    @Override
    public String toString() {
        return name;
    }
}
