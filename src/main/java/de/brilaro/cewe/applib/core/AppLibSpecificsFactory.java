/*
 * Creates the app's IAppLibSpecifics lazily by reflection from a fixed class name, using
 * double-checked locking so all threads share one instance. If the class can't be created, every
 * call throws IllegalStateException, and the next call tries again.
 */
package de.brilaro.cewe.applib.core;

/**
 * Gives the app library the {@link IAppLibSpecifics} of the app it runs in. The app's class is
 * found by name, so the library does not depend on the app.
 */
public final class AppLibSpecificsFactory {
	private static final String IMPL = "de.brilaro.cewe.AppSpecifics";
	/**
	 * volatile makes a fully constructed instance visible to threads that read it without the
	 * lock.
	 */
	private static volatile IAppLibSpecifics sSpecifics;

	private AppLibSpecificsFactory() {
	}

	public static IAppLibSpecifics getAppSpecifics() {
		// Read once into a local so the fast path reads the volatile field a single time.
		IAppLibSpecifics s = sSpecifics;
		if (s == null) {
			synchronized (AppLibSpecificsFactory.class) {
				// Checked again under the lock, as another thread may have created the instance
				// meanwhile.
				if (sSpecifics == null) {
					try {
						// The class needs an accessible no-argument constructor; a missing class
						// or constructor, or one that throws, lands in the catch below.
						sSpecifics = (IAppLibSpecifics) Class.forName(IMPL).getDeclaredConstructor().newInstance();
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException("app specifics " + IMPL + " not available", e);
					}
				}
				s = sSpecifics;
			}
		}
		return s;
	}
}
