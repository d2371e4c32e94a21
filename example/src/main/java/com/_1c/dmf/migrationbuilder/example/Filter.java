package com._1c.dmf.migrationbuilder.example;

/**
 * The host's boolean expression: the rows where two expressions are equal.
 */
public record Filter(Expression left, Expression right) {
}
