package com.Calsarex.dj;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the service to a caller that binds to it in the same process.
 */
public class ServiceBinder<T extends Service> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
