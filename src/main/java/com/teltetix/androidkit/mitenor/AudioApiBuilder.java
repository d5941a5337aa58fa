package com.teltetix.androidkit.mitenor;

/**
 * What a AudioApi is made from; DeviceInfo hands it to the family's factory method.
 */
public class AudioApiBuilder {
}
