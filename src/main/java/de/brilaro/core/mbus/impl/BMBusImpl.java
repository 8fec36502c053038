/*
 * Fans each signal call on a bus proxy out to every live subscriber of that bus. Buses are created
 * on first use per pair of bus id and contract class name. Each bus owns one dynamic proxy and a
 * list of weakly held subscriptions. A proxy call takes a snapshot of the subscribers still
 * reachable and submits one reflective invocation per subscriber to the shared executor.
 * Subscription ids come from one counter shared by all buses, so unsubscribe can find a
 * subscription by id alone.
 */
package de.brilaro.core.mbus.impl;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.mbus.BroadcastingMessageBus;
import de.brilaro.core.mbus.meta.SignalInvocation;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import std.concurrent.Exec;
import std.concurrent.Executor;

/**
 * Broadcasts signal invocations on a published proxy to all weakly referenced subscribers of the same bus.
 */
public class BMBusImpl implements BroadcastingMessageBus {

	/**
	 * The key combines bus id and contract name, so one bus id used with two contracts gives two
	 * independent buses. Entries are added only in ensureBus, under a lock on this map.
	 */
	private Map<BusKey, Bus> busInstances = new ConcurrentHashMap<BusKey, Bus>(
			100, 0.9f, 1);
	private Executor executorQueue = Exec.in(getClass().getName());
	private IHandler handler = new HandlerFactory.CommonHandler();
	/**
	 * Shared by every bus, so ids are unique across this instance. Because incrementAndGet starts
	 * from 0, the first id is 1 and 0 is never a subscription id.
	 */
	private AtomicLong idProvider = new AtomicLong();

	@Override
	public <E> E publish(String busId, Class<E> contract) {
		Bus bus = ensureBus(busId, contract);
		return (E) bus.getProxyContainer().getProxy();
	}

	@Override
	public <E> long subscribeWeakly(String busId, Class<E> contract, E instance) {
		if (instance == null) {
			throw new IllegalArgumentException(
					"subscriber instance must not be null");
		}
		Bus bus = ensureBus(busId, contract);
		Subscription subscription = bus.addSubscriber(instance);
		return subscription.getId();
	}

	@Override
	public boolean unsubscribe(long subscriptionId) {
		// Every bus is searched because the id alone does not say which bus holds it. The method
		// returns true at the first bus that removes it, and false if none does, as for an id
		// already unsubscribed.
		Iterator<Entry<BusKey, Bus>> iter = busInstances.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<BusKey, BMBusImpl.Bus> ent = iter.next();
			Object retval = ent.getValue().removeSubscriber(subscriptionId);
			if (retval != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The unlocked get handles the common case. The second get under the lock makes two first
	 * callers for the same key share one Bus, instead of creating two with separate proxies and
	 * subscriber lists.
	 */
	private Bus ensureBus(String uid, Class<?> contract) {
		BusKey id = new BusKey(uid, contract);
		Bus bus = busInstances.get(id);
		if (bus == null) {
			synchronized (busInstances) {
				bus = busInstances.get(id);
				if (bus == null) {
					bus = new Bus(idProvider, handler, executorQueue, uid,
							contract);
					busInstances.put(id, bus);
				}
			}
		}
		return bus;
	}

	/**
	 * Equality uses the contract's class name rather than the Class object, so contracts with the
	 * same name from different class loaders map to the same bus.
	 */
	private static class BusKey {
		private final String uid;
		private final String clazz;

		BusKey(String uid, Class<?> contract) {
			if (uid == null) {
				throw new IllegalArgumentException("uid may not be null");
			}
			if (contract == null) {
				throw new IllegalArgumentException("contract may not be null");
			}
			this.uid = uid;
			clazz = contract.getName();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((uid == null) ? 0 : uid.hashCode());
			result = prime * result
					+ ((clazz == null) ? 0 : clazz.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			BusKey other = (BusKey) obj;
			if (uid == null) {
				if (other.uid != null) {
					return false;
				}
			} else if (!uid.equals(other.uid)) {
				return false;
			}
			if (clazz == null) {
				if (other.clazz != null) {
					return false;
				}
			} else if (!clazz.equals(other.clazz)) {
				return false;
			}
			return true;
		}

	}

	private static class ProxyContainer {
		private final Bus bus;
		private final Class<?> type;
		private final Object instance;

		ProxyContainer(Bus bus, Class<?> type) {
			this.bus = bus;
			this.type = type;
			this.instance = Proxy.newProxyInstance(type.getClassLoader(),
					new Class<?>[] { type }, new InvocationHandler() {

						@Override
						public Object invoke(Object proxy, Method method,
								Object[] args) throws Throwable {
							// Object methods are answered locally and not broadcast. equals is
							// identity, hashCode is the identity hash, and anything else returns
							// the contract name, '@' and the hex identity hash.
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
							// Any other method without a signal annotation throws here.
							MethodMeta meta = determineMeta(method);
							switch (meta.getType()) {
							case SignalInvocation:
								// The proxy returns null right after dispatch, so only void
								// methods are accepted. The check runs on each call, not when the
								// proxy is built.
								if (!method.getReturnType().equals(void.class)) {
									throw new RuntimeException(
											"signal methods must return void");
								}
								MethodCall call = new MethodCall(method, args);
								invokeSignal(call);
								return null;
							default:
								throw new InternalError();
							}
						}
					});
		}

		/**
		 * Runs on the caller's thread and submits one task per reachable subscriber, reusing the
		 * same MethodCall. Each task deserializes the arguments again, so every subscriber gets
		 * its own copies. With no live subscribers nothing is submitted.
		 */
		private void invokeSignal(final MethodCall call) {
			ArrayList<Object> subscribers = bus.getSubscribers();
			int size = subscribers.size();
			for (int i = 0; i < size; i++) {
				Object subscriber = subscribers.get(i);
				call.executeNow(bus.getExecutor(), subscriber);
			}

		}

		Object getProxy() {
			return instance;
		}

		private MethodMeta determineMeta(Method method) {
			SignalInvocation signal = method
					.getAnnotation(SignalInvocation.class);
			if (signal == null) {
				throw new RuntimeException(
						"cannot invoke method which is not declared as a Signal "
								+ method.getDeclaringClass().getName() + "."
								+ method.getName());
			}
			return new MethodMeta(signal, MType.SignalInvocation);
		}

	}

	/**
	 * The subscription list is guarded by synchronizing on the list itself.
	 */
	private static class Bus {
		private final IHandler handler;
		private final String busId;
		private final ProxyContainer proxyContainer;
		private List<Subscription> subscriptions;
		private final Executor executor;
		private final AtomicLong idProvider;
		private final Class<?> clazz;

		Bus(AtomicLong idProvider, IHandler handler, Executor executor,
				String busId, Class<?> contract) {
			this.handler = handler;
			this.busId = busId;
			this.proxyContainer = new ProxyContainer(this, contract);
			this.subscriptions = new ArrayList<BMBusImpl.Subscription>();
			this.executor = executor;
			this.idProvider = idProvider;
			this.clazz = contract;
		}

		Subscription addSubscriber(Object instance) {
			Subscription subscription = new Subscription(this,
					idProvider.incrementAndGet(), clazz, instance);
			synchronized (subscriptions) {
				subscriptions.add(subscription);
				return subscription;
			}
		}

		/**
		 * Returns null when this bus has no subscription with that id, which tells unsubscribe to
		 * try the next bus.
		 */
		Subscription removeSubscriber(long id) {
			synchronized (subscriptions) {
				Iterator<Subscription> iter = subscriptions.iterator();
				while (iter.hasNext()) {
					Subscription ent = iter.next();
					if (ent.getId() == id) {
						iter.remove();
						return ent;
					}
				}
			}
			return null;
		}

		ProxyContainer getProxyContainer() {
			return proxyContainer;
		}

		/**
		 * Subscriptions whose subscriber was garbage collected are skipped but stay in the list
		 * until unsubscribed. The returned list holds strong references, so the subscribers stay
		 * alive while the dispatch loop runs.
		 */
		ArrayList<Object> getSubscribers() {
			ArrayList<Object> res = new ArrayList<Object>(subscriptions.size());
			synchronized (subscriptions) {
				int size = subscriptions.size();
				for (int i = 0; i < size; i++) {
					Object tmp = subscriptions.get(i).getSubscriber().get();
					if (tmp != null) {
						res.add(tmp);
					}
				}
			}
			return res;
		}

		void post(Runnable runnable) {
			handler.post(runnable);
		}

		Executor getExecutor() {
			return executor;
		}

	}

	private static class Subscription {
		private final Bus bus;
		private final long id;
		private final Class<?> clazz;
		private final WeakReference<?> subscriber;

		Subscription(Bus bus, long id, Class<?> clazz, Object instance) {
			this.bus = bus;
			this.id = id;
			this.clazz = clazz;
			this.subscriber = new WeakReference<Object>(instance);
		}

		public Bus getBus() {
			return bus;
		}

		public long getId() {
			return id;
		}

		public Class<?> getClazz() {
			return clazz;
		}

		public WeakReference<?> getSubscriber() {
			return subscriber;
		}

	}
}
