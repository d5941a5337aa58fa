package com.teltetix.androidkit.mitenor;

/**
 * What a MessageApi is made from; DeviceInfo hands it to the family's factory method.
 */
public class MessageApiBuilder {
}
