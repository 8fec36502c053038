/*
 * Captures one proxy call. The arguments are copied through SerializedObject when the call is
 * created. Each executeNow runs the method on an executor thread against a target, copies the
 * result, and completes the shared future with the copy or with the thrown error.
 */
package de.brilaro.core.mbus.impl;

import de.brilaro.core.concurrent.SettableFuture;

import java.lang.reflect.Method;

import std.concurrent.Executor;

class MethodCall {

	private final Method method;
	private final SerializedObject[] arguments;
	private final SettableFuture<Object> asyncMethodResult;

	public MethodCall(Method method, Object[] args) {
		if (args == null) {
			args = new Object[0];
		}
		this.method = method;
		this.arguments = new SerializedObject[args.length];

		for (int i = 0; i < arguments.length; i++) {
			arguments[i] = new SerializedObject(args[i]);
		}

		asyncMethodResult = SettableFuture.create();
	}

	public SettableFuture<?> getSyncResult() {
		return asyncMethodResult;
	}

	/**
	 * The arguments are deserialized on each run, so every target gets fresh copies. Errors raised
	 * by the target method arrive wrapped in InvocationTargetException by Method.invoke.
	 */
	public void executeNow(Executor executor, final Object target) {
		executor.submit(new Runnable() {

			@Override
			public void run() {
				try {
					Object[] arg = new Object[arguments.length];
					for (int i = 0; i < arg.length; i++) {
						arg[i] = arguments[i].read();
					}
					Object result = method.invoke(target, arg);
					Object copiedResult = new SerializedObject(result).read();
					asyncMethodResult.set(copiedResult);
				} catch (Throwable t) {
					t.printStackTrace();
					asyncMethodResult.setException(t);
				}

			}
		});
	}

}
