/*
 * Static helpers for comparing objects; the class cannot be instantiated.
 */
package com.beltevo.musiclyricsbest.insurance;

public final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean areEqual(Object a, Object b)
    {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
