package com.teltetix.androidkit.mitenor;

/**
 * What a AuthorizationApi is made from; DeviceInfo hands it to the family's factory method.
 */
public class AuthorizationApiBuilder {
}
