package com.quaravex.nitro.tools;

/**
 * The condition Utils.find, findFirst and contains test each element with.
 */
public interface Predicate<T> {
    boolean test(T t);
}
