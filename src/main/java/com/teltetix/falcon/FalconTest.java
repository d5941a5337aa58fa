/*
 * Builds a shared JUnit 3 fixture on the loopback interface: three UDP sockets, a TCP server
 * socket and a MockFalcon, all held in static fields and each created lazily in setUp only when
 * its field is null. tearDown stops the mock's search and clears the Falcon, falconSocket and
 * serverSocket fields, so the next setUp recreates them, while the ez remote and ez display
 * sockets stay bound across tests. The nested ProjectorInfo subclasses override createSocket so
 * projector objects hand out mock or fake datagram sockets instead of real ones.
 */
package com.teltetix.falcon;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;

import junit.framework.TestCase;

public class FalconTest extends TestCase {

	private static Falcon falcon;
	private static DatagramSocket ezRemoteSocket;
	private static DatagramSocket ezDisplaySocket;
	static DatagramSocket falconSocket;
	private static ServerSocket serverSocket;

	@Override
	protected void setUp() {
	try {
		super.setUp();
		Log.d("FalconTest", "setUp");
		if( ezRemoteSocket ==  null ) {
			// The socket is created unbound (null address) so the reuse flag can be set before
			// bind; the flag is not reliably applied once a socket is already bound.
			ezRemoteSocket = new DatagramSocket(null);
			ezRemoteSocket.setReuseAddress(true);
			ezRemoteSocket.bind(new InetSocketAddress("127.0.0.1", 63630));
			Log.d("FalconTest", "ezRemoteSocket:"+ezRemoteSocket.getLocalAddress().getHostAddress()+":"+ezRemoteSocket.getLocalPort());
		}
		if( ezDisplaySocket == null ) {
			ezDisplaySocket = new DatagramSocket(null);
			ezDisplaySocket.setReuseAddress(true);
			ezDisplaySocket.bind(new InetSocketAddress("127.0.0.1", 2425));
			Log.d("FalconTest", "ezDisplaySocket:"+ezDisplaySocket.getLocalAddress().getHostAddress()+":"+ezDisplaySocket.getLocalPort());
		}
		if( falconSocket == null ) {
			falconSocket = new DatagramSocket(null);
			falconSocket.setReuseAddress(true);
			// This binds the same loopback UDP port as ezRemoteSocket, which relies on the reuse
			// flag set on both sockets.
			falconSocket.bind(new InetSocketAddress("127.0.0.1", 63630));
			Log.d("FalconTest", "falconSocket:"+ falconSocket.getLocalAddress().getHostAddress()+":"+ falconSocket.getLocalPort());
		}
	  
		if( falcon == null ) {
			falcon = new MockFalcon(this);
		}
		if( serverSocket == null ) {
			serverSocket = new ServerSocket();
			// A TCP server socket has its own port space, so port 63630 here is separate from the
			// UDP binds above.
			serverSocket.bind(new InetSocketAddress("127.0.0.1", 63630));
		}
	} catch (Throwable e) {
		// setUp declares no checked exceptions, so rethrowUnchecked lets failures from super.setUp
		// or bind escape unchanged; the throw keyword only satisfies the compiler, since the call
		// never returns.
		throw rethrowUnchecked(e);
	}
	}

	@Override
	protected void tearDown() {
	try {
		super.tearDown();
		if(falcon!=null) {
			// The mock's search is stopped before the reference is dropped, so the next setUp
			// starts from a fresh instance.
			falcon.stopSearch();
			falcon = null;
		}
		falconSocket = null;
		
		if(serverSocket!=null) {
			serverSocket.close();
			serverSocket = null;
		}
	} catch (Throwable e) {
		throw rethrowUnchecked(e);
	}
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as-is, whatever
		// its checked type.
		throw (T) thrown;
	}

	static class MockProjectorInfo extends Falcon.ProjectorInfo {
	}

	static class MockSocketProjectorInfo extends MockProjectorInfo {
		FalconTest falconTest;

		@Override
		protected DatagramSocket createSocket() throws SocketException {
			// Each call returns a new MockDatagramSocket bound to this info object.
			return new MockDatagramSocket(this);
		}
	}

	static class FakeSocketProjectorInfo extends MockProjectorInfo {
		FalconTest falconTest;

		@Override
		protected DatagramSocket createSocket() throws SocketException {
			// Each call returns a new FakeDatagramSocket bound to this info object.
			return new FakeDatagramSocket(this);
		}
	}
}
