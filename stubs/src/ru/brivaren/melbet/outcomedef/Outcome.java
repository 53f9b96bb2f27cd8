/*
 * Stand-in for the maker's outcome definitions, which no registry serves: home win, draw, away win.
 */
package ru.brivaren.melbet.outcomedef;

public enum Outcome {
    W1,
    X,
    W2
}
