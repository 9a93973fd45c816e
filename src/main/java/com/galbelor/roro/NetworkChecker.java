/*
 * Walks every interface the JVM reports and answers true at the first one that is up and not
 * loopback. It says nothing about whether a given host can be reached.
 */
package com.galbelor.roro;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download from.
 */
final class NetworkChecker
	{
	/* Returns true when a network interface other than loopback is up. */
	static boolean isAvailable()
		{
			try
				{
					Enumeration< NetworkInterface > interfaces =
						NetworkInterface.getNetworkInterfaces();
					// getNetworkInterfaces can return null when the device has no interfaces.
					while (interfaces != null && interfaces.hasMoreElements())
						{
							NetworkInterface networkInterface = interfaces.nextElement();
							if (networkInterface.isUp() && !networkInterface.isLoopback())
								return true;
						}
				}
			catch (SocketException e)
				{
					// No interface can be read, so there is no network
				}
			return false;
		}
	}
