package com.elnovel.choyokhe;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself; AudioService and AudioCacheService both bind with it.
 */
public final class ServiceBinder extends Binder {
	private final Service service;

	ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
