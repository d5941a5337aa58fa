package com.teltetix.falcon;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Projector info whose socket is a MockDatagramSocket instead of a real one.
 */
class FalconTest$5 extends FalconTest$MockProjectorInfo {
	FalconTest falconTest;

	@Override
	protected DatagramSocket createSocket() throws SocketException {
		return new MockDatagramSocket(this);
	}
}
