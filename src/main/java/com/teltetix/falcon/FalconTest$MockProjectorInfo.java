package com.teltetix.falcon;

/**
 * Empty subclass that the socket-overriding test variants extend.
 */
class FalconTest$MockProjectorInfo extends Falcon$ProjectorInfo {
}
