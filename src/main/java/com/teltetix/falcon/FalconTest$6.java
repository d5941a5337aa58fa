package com.teltetix.falcon;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Projector info whose socket is a FakeDatagramSocket instead of a real one.
 */
class FalconTest$6 extends FalconTest$MockProjectorInfo {
	FalconTest falconTest;

	@Override
	protected DatagramSocket createSocket() throws SocketException {
		return new FakeDatagramSocket(this);
	}
}
