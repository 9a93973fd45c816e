/*
 * A generic Binder that gives clients bound in the same process the service instance it wraps.
 */
package com.galbelor.roro;

import android.os.Binder;

/**
 * A Binder that hands bound clients the service it was made with.
 */
public class ServiceBinder< T > extends Binder
	{
	private final T mService;
	
	public ServiceBinder(final T service)
		{
			mService = service;
		}
	
	public T getService()
		{
			return mService;
		}
	}
