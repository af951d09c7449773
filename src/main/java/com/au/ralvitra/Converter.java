package com.au.ralvitra;

/**
 * Convert a P into a T.
 * */
public abstract class Converter<T,P>{
    /**
     * Subclasses define the mapping from one P to one T.
     */
    public abstract T convert(P input);
}
