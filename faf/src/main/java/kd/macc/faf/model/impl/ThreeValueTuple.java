/*
 * Immutable, serializable holder of three values of independent types, fixed at construction and
 * read through first, second and third getters. Serializing it works only when all three values
 * are serializable.
 */
package kd.macc.faf.model.impl;

import java.io.Serializable;

public class ThreeValueTuple<A, B, C> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final A first;
    private final B second;
    private final C third;

    public ThreeValueTuple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }
}
