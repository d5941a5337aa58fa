package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class NetworkUtil {

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager != null
				&& connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	private static Method wifiApMethod;
	
	public static boolean isWifiApEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiApMethod == null) {
			try {
				wifiApMethod = wifiManager.getClass().getMethod("isWifiApEnabled", new Class[0]);
				if (wifiApMethod.getGenericReturnType() != Boolean.TYPE) wifiApMethod = null;
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		if (wifiApMethod != null) {
			try {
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
			thread.join(timeoutMillis);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		InetAddress inetAddress = hostResolver.getAddress();
		if (inetAddress == null) throw new UnknownHostException();
		return inetAddress;
		
	}
}
