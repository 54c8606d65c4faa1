package com.elvevo.core;

import com.elvevo.core.common.contracts.CoreAPIListener;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;

/**
 * The merchant listener of the SDK test classes: it puts each callback, as {name, arguments}, into the given queue.
 */
final class RecordingListener {

	private RecordingListener() {
	}

	static CoreAPIListener into(BlockingQueue<Object[]> callbacks, String name) {
		return (CoreAPIListener) Proxy.newProxyInstance(RecordingListener.class.getClassLoader(),
				new Class<?>[] {CoreAPIListener.class}, (proxy, method, args) -> {
					// Object's own methods are answered here and not queued. Every listener call
					// is queued as {name, args}; args is null for calls without arguments.
					switch (method.getName()) {
						case "equals": return proxy == args[0];
						case "hashCode": return System.identityHashCode(proxy);
						case "toString": return name;
						default: callbacks.add(new Object[] {method.getName(), args});
					}
					return null;
				});
	}
}
