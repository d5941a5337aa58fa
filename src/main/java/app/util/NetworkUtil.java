/*
 * Answers connectivity questions about a wired USB tethering link and about Wi-Fi, and resolves a
 * host name within a time limit. The instance methods use the Context given at construction, while
 * the static ones take a Context per call. isSupported checks the USB cable, isReady checks
 * tethering, and prepare only reports whether tethering is already on. resolveHost runs the
 * blocking lookup on a helper thread, so the caller waits at most the timeout.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import common.base.util.TetheringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtil {

	private final Context context;

	public NetworkUtil(Context context) {
		this.context = context;
	}

	/**
	 * The wired network needs the phone's USB to be on a device (the cable's power and data).
	 */
	public boolean isSupported() {
		// With a null receiver, registerReceiver returns the current sticky USB_STATE intent and
		// registers nothing, so nothing needs unregistering. A null result counts as not
		// connected.
		Intent usbState = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
		return usbState != null && usbState.getBooleanExtra("connected", false);
	}

	/**
	 * The wired network is there while USB tethering is on.
	 */
	public static boolean isReady(Context context) {
		return TetheringUtils.isUsbTethered(context);
	}

	/**
	 * An app can't turn USB tethering on (the user does, in the system's settings, which the
	 * tethering prompt opens), so there is nothing to prepare: true only where it is on already.
	 */
	public boolean prepare(boolean enable) {
		return enable && isReady(context);
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Asks about the Wi-Fi network type specifically, whether or not it is the active network.
		android.net.NetworkInfo wifi = connectivityManager == null ? null : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network that is still connecting counts as connected here.
		return connectivityManager != null
				&& connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	/**
	 * Reflective handle to WifiManager.isWifiApEnabled, cached across calls. It stays null when
	 * the method is missing or doesn't return boolean, and then every call repeats the lookup.
	 */
	private static Method wifiApMethod;
	
	public static boolean isWifiApEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiApMethod == null) {
			try {
				wifiApMethod = wifiManager.getClass().getMethod("isWifiApEnabled", new Class[0]);
				// Rejects a method with a non-boolean return type, so the Boolean cast below can't
				// fail.
				if (wifiApMethod.getGenericReturnType() != Boolean.TYPE) wifiApMethod = null;
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		if (wifiApMethod != null) {
			try {
				// Any reflection failure falls through to false, the same answer as a disabled
				// hotspot.
				return (Boolean) wifiApMethod.invoke(wifiManager, new Object[0]);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Carries the lookup result between threads, and the synchronized getter and setter make the
	 * worker's write visible to the waiting caller. address stays null when the name does not
	 * resolve.
	 */
	private static class HostResolver implements Runnable {
		private String host;
		private InetAddress address;
		
		public HostResolver(String host) {
			this.host = host;
		}
		
		public synchronized InetAddress getAddress() {
			return address;
		}
		
		public synchronized void setAddress(InetAddress address) {
			this.address = address;
		}
		
		@Override
		public void run() {
			try {
				setAddress(InetAddress.getByName(host));
			} catch (UnknownHostException uhe) {
			}
		}
		
	}
	
	public static InetAddress resolveHost(String host, long timeoutMillis) throws UnknownHostException {
		HostResolver hostResolver = new HostResolver(host);
		Thread thread = new Thread(hostResolver);
		thread.start();
		try {
			// join returns after timeoutMillis even if the lookup is still running; the worker
			// keeps going and any late result is dropped. A timeout of 0 waits without limit, as
			// join(0) does, and an interrupt ends the wait early.
			thread.join(timeoutMillis);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		InetAddress inetAddress = hostResolver.getAddress();
		// A timeout, an interrupt and a failed lookup all surface as the same UnknownHostException
		// with no message.
		if (inetAddress == null) throw new UnknownHostException();
		return inetAddress;
		
	}
}
