package com._1c.dmf.migrationbuilder.example;

import com._1c.dmf.model.ServiceKind;
import com._1c.dmf.sql.SqlType;

/**
 * The host's tiny expression language: a value computed for each row of a row source.
 */
public sealed interface Expression {

    /**
     * The value of an attribute of the row source.
     */
    record Attr(Attribute attribute) implements Expression {

        @Override
        public String toString() {
            return attribute.name();
        }
    }

    /**
     * The value of a service column of the row source.
     */
    record Service(ServiceKind kind) implements Expression {

        @Override
        public String toString() {
            return kind.name();
        }
    }

    /**
     * A constant: an Integer, a Boolean or a String.
     */
    record Const(Object value) implements Expression {

        public SqlType sqlType() {
            if (value instanceof Integer) {
                return SqlType.type("INTEGER");
            } else if (value instanceof Boolean) {
                return SqlType.type("BOOLEAN");
            } else {
                return SqlType.type("CHARACTER VARYING", ((String) value).length());
            }
        }
    }

    /**
     * A function of another expression that only the server computes, SQL cannot express it.
     */
    record Server(String function, Expression argument) implements Expression {
    }
}
