/*
 * Routes calls on a per-id service proxy to whichever instance is currently registered under that
 * id, held weakly. An entry is created by the first getService or registration, and its contract
 * name is fixed from then on. Both kinds of call pass through the shared handler first. A signal
 * runs only if an instance is present when its task runs. A buffered call joins a queue that is
 * drained into the executor once an instance exists, while the caller blocks on the call's result.
 */
package de.brilaro.core.mbus.impl;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.mbus.MessageBus;
import de.brilaro.core.mbus.meta.BufferedInvocation;
import de.brilaro.core.mbus.meta.SignalInvocation;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import std.concurrent.Exec;
import std.concurrent.Executor;

/**
 * Routes calls on a service proxy to a weakly referenced service instance. Buffered calls are queued until an
 * instance is registered; signals are dropped while no instance is present.
 */
public class MBusImpl implements MessageBus {
	private Map<String, Service> services = new ConcurrentHashMap<String, Service>(
			100, 0.9f, 1);
	private Executor executorQueue = Exec.in(getClass().getName());
	private IHandler handler = new HandlerFactory.CommonHandler();

	@Override
	public <E> void registerServiceWeakly(String serviceId, Class<E> contract,
			E instance) {
		Service def = ensureService(serviceId, contract);
		// The instance must be set before the drain is posted; otherwise the drain task would find
		// no instance and leave the queue untouched.
		def.updateInstance(instance);
		def.getProxyContainer().notifyQueuedCalls();
	}

	@Override
	public void unregisterService(String serviceId) {
		Service def = services.get(serviceId);
		if (def != null) {
			// Only the reference is cleared. The entry and its proxy remain, so later buffered
			// calls queue again until a new instance is registered.
			def.updateInstance(null);
		}
	}

	@Override
	public <E> E getService(String serviceId, Class<E> contract) {

		Service def = ensureService(serviceId, contract);
		return (E) def.getProxyContainer().getProxy();
	}

	private Service ensureService(String uid, Class<?> contract) {
		if (uid == null) {
			throw new IllegalArgumentException("uid may not be null");
		}
		if (contract == null) {
			throw new IllegalArgumentException("contract may not be null");
		}
		Service res = services.get(uid);
		if (res == null) {
			synchronized (services) {
				res = services.get(uid);
				if (res == null) {
					res = new Service(handler, executorQueue, uid, contract);
					services.put(uid, res);
				}
			}
		}
		// Entries are keyed by id alone, so an id first used with contract A and then requested
		// with contract B throws IllegalArgumentException here.
		if (!res.getContractClassName().equals(contract.getName())) {
			throw new IllegalArgumentException(
					"contract types mismatch. Expected "
							+ res.getContractClassName() + " but got "
							+ contract.getName());
		}
		return res;
	}

	private static class ProxyContainer {
		private final Service service;
		private final Class<?> type;
		/**
		 * Read and changed only inside tasks posted to the handler.
		 */
		private LinkedList<MethodCall> bufferedCalls;
		private final Object instance;

		ProxyContainer(Service service, Class<?> type) {
			this.service = service;
			this.type = type;
			this.bufferedCalls = new LinkedList<MethodCall>();
			this.instance = Proxy.newProxyInstance(type.getClassLoader(),
					new Class<?>[] { type }, new InvocationHandler() {

						@Override
						public Object invoke(Object proxy, Method method,
								Object[] args) throws Throwable {
							if (method.getDeclaringClass() == Object.class) {
								String name = method.getName();
								if (name.equals("equals")) {
									return proxy == args[0];
								}
								if (name.equals("hashCode")) {
									return System.identityHashCode(proxy);
								}
								return type.getName() + "@"
										+ Integer.toHexString(System.identityHashCode(proxy));
							}
							MethodMeta meta = determineMeta(method);
							switch (meta.getType()) {
							case BufferedInvocation:
								MethodCall call = new MethodCall(method, args);
								invokeBuffered(call);
								BufferedInvocation bufInvo = (BufferedInvocation) meta
										.getAnnotation();
								// The proxy caller blocks on the call's result: without a limit
								// when timeout is 0, otherwise for the annotation's timeout and
								// time unit. With no instance ever registered, a zero-timeout call
								// keeps waiting.
								if (bufInvo.timeout() == 0) {
									return call.getSyncResult().get();
								}
								return call.getSyncResult().get(
										bufInvo.timeout(), bufInvo.timeunit());
							case SignalInvocation:
								if (!method.getReturnType().equals(void.class)) {
									throw new RuntimeException(
											"signal methods must return void");
								}
								MethodCall call2 = new MethodCall(method, args);
								invokeSignal(call2);
								return null;
							default:
								throw new InternalError();
							}
						}
					});
		}

		/**
		 * The instance is looked up when the handler runs the task, not at call time. A signal
		 * sent while no instance is registered is dropped and never replayed.
		 */
		private void invokeSignal(final MethodCall call) {
			service.post(new Runnable() {

				@Override
				public void run() {
					Object instance = service.getServiceInstance();
					if (instance != null) {
						call.executeNow(service.getExecutor(), instance);
					}
				}
			});

		}

		private void invokeBuffered(final MethodCall call) {
			service.post(new Runnable() {

				@Override
				public void run() {
					// The call is queued before the instance check, so it waits for the drain that
					// registerServiceWeakly posts if no instance exists yet.
					bufferedCalls.add(call);
					if (service.getServiceInstance() != null) {
						notifyQueuedCalls();
					}
				}
			});

		}

		/**
		 * Posts a new task instead of draining inline, so when called from invokeBuffered the
		 * drain runs as a later handler task. Calls leave the queue in FIFO order and reach the
		 * executor in that order.
		 */
		private void notifyQueuedCalls() {
			// drain the buffered calls via the handler
			service.post(new Runnable() {

				@Override
				public void run() {
					Object instance = service.getServiceInstance();
					if (instance == null) {
						// we have no listener
						return;
					}
					while (bufferedCalls.size() > 0) {
						MethodCall call = bufferedCalls.poll();
						if (call == null) {
							break;
						}

						call.executeNow(service.getExecutor(), instance);
					}
				}
			});

		}

		Object getProxy() {
			return instance;
		}

		/**
		 * A method carrying both annotations is treated as a signal, because SignalInvocation is
		 * checked first.
		 */
		private MethodMeta determineMeta(Method method) {
			SignalInvocation signal = method
					.getAnnotation(SignalInvocation.class);
			if (signal != null) {
				return new MethodMeta(signal, MType.SignalInvocation);
			}
			BufferedInvocation buf = method
					.getAnnotation(BufferedInvocation.class);
			if (buf != null) {
				return new MethodMeta(buf, MType.BufferedInvocation);
			}
			throw new RuntimeException(
					"cannot invoke method without any invocation declaration: "
							+ method.getDeclaringClass().getName() + "."
							+ method.getName());
		}

	}

	private static class Service {
		private final IHandler handler;
		private final String uid;
		private final String clazz;
		private final ProxyContainer proxyContainer;
		private WeakReference<?> serviceInstance;
		private final Executor executor;

		Service(IHandler handler, // the handler which executes tasks to notify
									// the service
				Executor executor, // the executor for the service
				String uid, // the handler/service uid
				Class<?> contract // the class contract
		) {
			this.handler = handler;
			this.uid = uid;
			this.clazz = contract.getName();
			this.proxyContainer = new ProxyContainer(this, contract);
			// An empty reference rather than null lets getServiceInstance always call get(). It
			// returns null before registration and after the registered instance is garbage
			// collected.
			this.serviceInstance = new WeakReference<Object>(null);
			this.executor = executor;
		}

		String getContractClassName() {
			return clazz;
		}

		void updateInstance(Object instance) {
			this.serviceInstance = new WeakReference<Object>(instance);
		}

		ProxyContainer getProxyContainer() {
			return proxyContainer;
		}

		Object getServiceInstance() {
			return this.serviceInstance.get();
		}

		void post(Runnable runnable) {
			handler.post(runnable);
		}

		Executor getExecutor() {
			return executor;
		}

	}

}
