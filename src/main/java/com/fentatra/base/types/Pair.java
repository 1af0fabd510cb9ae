/*
 * Holds two values fixed at creation through of, with equality and hashing based on both values so
 * a pair can serve as a map key or set element.
 */
package com.fentatra.base.types;

import java.util.Objects;

/**
 * Two values, either of which may be null. Equal when both values are.
 */
public final class Pair<A, B> {
    private final A left;
    private final B right;

    private Pair(A left, B right) {
        this.left = left;
        this.right = right;
    }

    public static <A, B> Pair<A, B> of(A left, B right) {
        return new Pair<>(left, right);
    }

    public A getLeft() {
        return left;
    }

    public B getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals treats two nulls as equal, and only the values are compared, never the
        // type arguments.
        return o instanceof Pair && Objects.equals(left, ((Pair<?, ?>) o).left) && Objects.equals(right, ((Pair<?, ?>) o).right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }
}
