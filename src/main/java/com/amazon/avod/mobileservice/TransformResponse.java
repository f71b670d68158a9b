package com.amazon.avod.mobileservice;

/**
 * The envelope of a data transform's answer: the transform's output is its "resource".
 *
 * @param <T> the wire model of the resource
 */
public class TransformResponse<T> {
    public T resource;
}
