/*
 * Turns the fields of a module object into Declaration objects that a service container can bind,
 * order and run. scan walks the fields declared by the instance's own class and skips any field
 * that an ignore rule matches. It makes each remaining field accessible and passes it to every
 * field scanner, adding up their results. Each declaration keeps the instance and its Field and
 * reads or writes the field through reflection whenever it is called, so injecting a value later
 * changes the module object itself. Reflection access failures are rethrown as Panic, and with the
 * container's debug feature active a summary of each scan is printed.
 */
package std.services;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Callable;
import std.Lang;
import std.Optional;
import std.Panic;
import std.Reflection;
import std.concurrent.Executor;
import std.services.ServiceDSL.After;
import std.services.ServiceDSL.DeclRequire;
import std.services.ServiceDSL.Exports;
import std.services.ServiceDSL.Imports;
import std.services.ServiceDSL.event;
import std.services.ServiceDSL.export;
import std.services.ServiceDSL.require;
import std.services.ServiceDSL.run;
import std.services.ServiceDSL.wants;

class ImplDeclarationScanner implements DeclarationScanner {

	/**
	 * Only when this is above zero does the debug summary also list each found declaration and
	 * each ignored field.
	 */
	private int debugLevel = 0;

	/**
	 * Rules are tried in order, and the first one that matches excludes the field from every
	 * scanner.
	 */
	private final IgnoreFieldsRule[] mIgnoreFieldsRules;
	private final FieldScanner[] mScanner;
	{
		// Runs before the constructor body. For one field, the declarations appear in the result
		// in the order of these scanners.
		mScanner = new FieldScanner[]{
				new ImplScannerMagicField(),
				new ImplScannerConventionOverConfiguration(),
				new ImplScannerAnnotation(),
				new ImplScannerImportsInstance(),
				new ImplScannerExportsInstance(),
		};
	}
	/**
	 * Used only for its declaration site, which is printed in the debug summary.
	 */
	private final ServiceContainer.DeclaredModule mDeclaredModule;

	ImplDeclarationScanner(ServiceContainer.DeclaredModule declaredModule) {
		mDeclaredModule = declaredModule;
		mIgnoreFieldsRules = new IgnoreFieldsRule[]{
				new ImplIgnoreFieldsRule(),
		};
	}

	@Override
	public List<Declaration> scan(Object instance) {
		// getDeclaredFields includes private fields but no inherited ones, so fields of a
		// superclass produce no declarations.
		Field[] fields = instance.getClass().getDeclaredFields();
		List<Declaration> result = new ArrayList<>();
		// Allocated only in debug mode, so a null list also means "no logging" for the rest of the
		// method.
		List<Field> ignoredFields = ServiceContainer.FeaturesContainer.Debug.isActive() ? new ArrayList<>() : null;
		for (Field field : fields) {
			boolean ignore = false;
			for (IgnoreFieldsRule rule : mIgnoreFieldsRules) {
				if (rule.ignore(field)) {
					ignore = true;
					if (ignoredFields != null) {
						ignoredFields.add(field);
					}
					break;
				}
			}
			if (!ignore) {
				// Declarations keep this Field and later read or write it through reflection, so
				// private fields must be opened here before any scanner or declaration uses them.
				field.setAccessible(true);
				for (FieldScanner scanner : mScanner) {
					// Scanners return an empty list for fields they do not handle, so one field
					// can yield several declarations. For example, a Runnable field annotated with
					// After gives one run-once declaration plus one after declaration per listed
					// class.
					result.addAll(scanner.scan(instance, field));
				}
			}
		}
		if (ignoredFields != null) {
			log("scanning module ({}), declared at {}", instance, ImplServiceContainer.asString(mDeclaredModule.getDeclaredAt()));
			if (debugLevel > 0) {
				for (Declaration declaration : result) {
					log("   {}", declaration);
				}
				for (Field ignoredField : ignoredFields) {
					log("   ignored: {}", ignoredField);
				}
			}
			log(" \n");
		}
		return result;
	}


	/**
	 * Fills a Want declaration with a fixed Optional when the declared type accepts mType, and
	 * reports whether it did.
	 */
	private static class ImplWantClassInjector<T> implements MagicDeclarationValue {
		private final Class<?> mType;
		private final Optional<?> mInstance;

		ImplWantClassInjector(Class<T> type, Optional<T> instance) {
			mType = type;
			mInstance = instance;
		}

		@Override
		public boolean inject(Declaration declaration) {
			// The cast below relies on getType reporting Want only for DeclarationWant
			// implementations.
			if (declaration.getType() == DeclarationType.Want) {
				DeclarationWant want = (DeclarationWant) declaration;
				// The declared type must be mType or a supertype of it. For example, a want
				// declared for Object accepts any mType, while a want for String rejects Integer.
				if (want.getDeclaredType().isAssignableFrom(mType)) {
					want.setValue(mInstance);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Works like the want injector, but for Require declarations and a plain, non-optional value.
	 */
	private static class ImplRequireClassInjector<T> implements MagicDeclarationValue {
		private final Class<?> mType;
		private final Object mInstance;

		ImplRequireClassInjector(Class<T> type, T instance) {
			mType = type;
			mInstance = instance;
		}

		@Override
		public boolean inject(Declaration declaration) {
			if (declaration.getType() == DeclarationType.Require) {
				DeclarationRequire want = (DeclarationRequire) declaration;
				if (want.getDeclaredType().isAssignableFrom(mType)) {
					want.setValue(mInstance);
					return true;
				}
			}
			return false;
		}
	}


	/**
	 * Returns the class of the first type argument, or the raw class if that argument is itself
	 * parameterized. Optional<String> gives String and wants<List<String>> gives List. A raw
	 * field, a wildcard or a type variable gives null.
	 */
	private static Class<?> getGeneric(Field field) {
		if (field.getGenericType() instanceof ParameterizedType) {
			Type[] generics = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
			if (generics.length > 0) {
				if (generics[0] instanceof Class<?>) {
					return (Class<?>) generics[0];
				}
				if (generics[0] instanceof ParameterizedType) {
					Type innerGenerics = ((ParameterizedType) generics[0]).getRawType();
					if (innerGenerics instanceof Class<?>) {
						return (Class<?>) innerGenerics;
					}
				}
			}
		}
		return null;
	}

	private interface IgnoreFieldsRule {
		boolean ignore(Field field);
	}

	private interface MagicDeclarationValue {
		boolean inject(Declaration declaration);
	}

	private static class ImplIgnoreFieldsRule implements IgnoreFieldsRule {
		@Override
		public boolean ignore(Field field) {
			// Excludes any field whose name contains a dollar sign.
			return field.getName().contains("$");
		}
	}

	private interface FieldScanner {
		List<Declaration> scan(Object instance, Field field);
	}

	/**
	 * Picks declarations by the field's exact declared type. Because of ==, a field typed as a
	 * subtype or subinterface of Executor, Optional, Runnable or Callable is not matched.
	 */
	private static class ImplScannerConventionOverConfiguration implements FieldScanner {
		@Override
		public List<Declaration> scan(Object instance, Field field) {
			List<Declaration> result = Collections.emptyList();
			if (field.getType() == Executor.class) {
				result = listOf(new ImplDeclarationExecutorField(instance, field));
			} else if (field.getType() == Optional.class) {
				try {
					// An Optional field that already holds a value yields no declaration at all.
					if (field.get(instance) == null) {
						// only unset optionals are bound from outside
						result = listOf(new ImplDeclarationWantOptionalField(instance, field));
					}
				} catch (IllegalAccessException e) {
					throw new Panic(e);
				}
			} else if (field.getType() == Runnable.class) {
				// Runnable fields become run-once declarations, and Callable fields below become
				// exports built by calling them.
				result = listOf(new ImplDeclarationRunOnceField(instance, field));
			} else if (field.getType() == Callable.class) {
				result = listOf(new ImplDeclarationExportField(instance, field));
			}
			return result;
		}
	}

	/**
	 * Returns a mutable single-element list of capacity one, so callers can still add to it.
	 */
	private static <T> List<T> listOf(T value) {
		ArrayList<T> result = new ArrayList<>(1);
		result.add(value);
		return result;
	}

	/**
	 * A non-null Imports field contributes the declarations it carries, and a null field
	 * contributes none.
	 */
	private static class ImplScannerImportsInstance implements FieldScanner {
		@Override
		public List<Declaration> scan(Object instance, Field field) {
			if (field.getType() == Imports.class) {
				Imports imports;
				try {
					imports = (Imports) field.get(instance);
					if (imports == null) {
						return Collections.emptyList();
					}
				} catch (IllegalAccessException e) {
					throw new Panic(e);
				}
				return imports.getDeclarations();
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Same as the Imports scanner, but for an Exports field.
	 */
	private static class ImplScannerExportsInstance implements FieldScanner {
		@Override
		public List<Declaration> scan(Object instance, Field field) {
			if (field.getType() == Exports.class) {
				Exports exports;
				try {
					exports = (Exports) field.get(instance);
					if (exports == null) {
						return Collections.emptyList();
					}
				} catch (IllegalAccessException e) {
					throw new Panic(e);
				}
				return exports.getDeclarations();
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Creates one After declaration per class in the annotation's value. An empty array gives an
	 * empty list, and a field without the annotation gives none.
	 */
	private static class ImplScannerAnnotation implements FieldScanner {
		@Override
		public List<Declaration> scan(Object instance, Field field) {
			After afterAnnotation = Reflection.getAnnotation(field, After.class);
			if (afterAnnotation != null) {
				List<Declaration> result = new ArrayList<>(afterAnnotation.value().length);
				for (Class<?> aClass : afterAnnotation.value()) {
					result.add(new ImplDeclarationAfter(aClass));
				}
				return result;
			}
			return Collections.emptyList();
		}
	}

	private static class ImplScannerMagicField implements FieldScanner {
		@Override
		public List<Declaration> scan(Object instance, Field field) {
			if (field.getType() == require.class) {
				Object value;
				try {
					value = field.get(instance);
					// A preset require field produces a declaration only if its value is a
					// DeclRequire, whose class then stands in for the generic argument. Any other
					// preset value is left as is and declares nothing.
					if (value != null) {
						if (value instanceof DeclRequire) {
							return listOf(new ImplDeclarationRequireFieldDecl(instance, field, ((DeclRequire) value).getRequiredClass()));
						}
						return Collections.emptyList();
					}
				} catch (IllegalAccessException e) {
					throw new Panic(e);
				}
				// An unset require field takes its declared type from the field's generic
				// argument.
				return listOf(new ImplDeclarationRequireSpecialField(instance, field));
			}
			if (field.getType() == wants.class) {
				try {
					// A wants field that module code has already set is not bound from outside.
					if (field.get(instance) != null) {
						return Collections.emptyList();
					}
				} catch (IllegalAccessException e) {
					throw new Panic(e);
				}
				return listOf(new ImplDeclarationWantSpecialField(instance, field));
			}
			if (field.getType() == run.class) {
				return listOf(new ImplDeclarationRunOnceField(instance, field));
			}
			if (field.getType() == export.class) {
				return listOf(new ImplDeclarationExportField(instance, field));
			}
			if (field.getType() == event.class) {
				try {
					// The field's current value is cast and wrapped so that getType always reports
					// Event. Later reassignment of the field is not seen.
					return listOf(new ImplDeclarationEventDelegate((DeclarationScanner.DeclarationEvent) field.get(instance)));
				} catch (IllegalAccessException e) {
					throw new Panic(e);
				}
			}
			return Collections.emptyList();
		}
	}


	/**
	 * Passes status changes on to the event object taken from the field, while fixing the
	 * declaration type.
	 */
	private static class ImplDeclarationEventDelegate implements DeclarationEvent {
		private final DeclarationEvent mDelegate;

		ImplDeclarationEventDelegate(DeclarationEvent delegate) {
			mDelegate = delegate;
		}

		@Override
		public EventAction onStatusChanged(ServiceContainer.DeclaredModule module, Class<?> declarationType, ServiceContainer.DeclaredModule by) {
			return mDelegate.onStatusChanged(module, declarationType, by);
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.Event;
		}
	}

	private static class ImplDeclarationAfter implements DeclarationAfter {
		private final Class<?> mClass;

		public ImplDeclarationAfter(Class<?> aClass) {
			mClass = aClass;
		}

		@Override
		public Class<?> getWannaBeAfter() {
			return mClass;
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.After;
		}
	}

	/**
	 * Handles a field typed with the require interface. The container's value is delivered by
	 * replacing the field with a lambda that returns it.
	 */
	private static class ImplDeclarationRequireSpecialField implements DeclarationRequire {
		private final Object mInstance;
		private final Field mField;
		/**
		 * A copy of the last value passed to setValue, kept apart from whatever the field holds
		 * now.
		 */
		private Object mImportedValue;

		public ImplDeclarationRequireSpecialField(Object instance, Field field) {
			mInstance = instance;
			mField = field;
		}

		@Override
		public Object getImportedValue() {
			return mImportedValue;
		}

		@Override
		public void setValue(Object value) {
			try {
				mImportedValue = value;
				// The lambda captures value, so module code calling require() on the field
				// receives the injected object.
				mField.set(mInstance, (require<Object>) () -> value);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override
		public Object getValue() {
			try {
				// Reads through whatever require object the field holds now, so a replacement made
				// by module code is also seen.
				require woa = (require) mField.get(mInstance);
				// Null means the field was never set and nothing was injected.
				if (woa == null) {
					return null;
				}
				return woa.require();
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override
		public Class<?> getDeclaredType() {
			return getGeneric(mField);
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.Require;
		}

		@Override
		public String toString() {
			return "require " + getDeclaredType() + " as " + mField.getName();
		}
	}

	/**
	 * A require declaration for a plain field: the value is written into the field as it is, with
	 * no wrapper.
	 */
	private static class ImplDeclarationRequireField implements DeclarationRequire {
		private final Object mInstance;
		private final Field mField;
		private Object mImportedValue;

		public ImplDeclarationRequireField(Object instance, Field field) {
			mInstance = instance;
			mField = field;
		}

		@Override
		public Object getImportedValue() {
			return mImportedValue;
		}

		@Override
		public void setValue(Object value) {
			try {
				mImportedValue = value;
				mField.set(mInstance, value);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override
		public Object getValue() {
			try {
				return mField.get(mInstance);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override
		public Class<?> getDeclaredType() {
			return getGeneric(mField);
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.Require;
		}

		@Override
		public String toString() {
			return "require " + getDeclaredType() + " as " + mField.getName();
		}
	}

	/**
	 * For a require field that was preset with a DeclRequire. The declared type comes from that
	 * placeholder, and the inherited setValue overwrites the placeholder with the injected value's
	 * lambda.
	 */
	private static class ImplDeclarationRequireFieldDecl extends ImplDeclarationRequireSpecialField {
		Class<?> requiredClass;

		public ImplDeclarationRequireFieldDecl(Object instance, Field field, Class<?> requiresClass) {
			super(instance, field);
			requiredClass = requiresClass;
		}

		@Override
		public Class<?> getDeclaredType() {
			return requiredClass;
		}
	}

	/**
	 * Exposes an Executor field, reading the field again on every call so that reassignments are
	 * seen.
	 */
	private static class ImplDeclarationExecutorField implements DeclarationExecutor {
		private final Object mInstance;
		private final Field mField;

		public ImplDeclarationExecutorField(Object instance, Field field) {
			mInstance = instance;
			mField = field;
		}

		@Override
		public Executor getExecutor() {
			try {
				return (Executor) mField.get(mInstance);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.Want;
		}

		@Override
		public String toString() {
			return "executor " + getExecutor() + " from " + mField.getName();
		}
	}

	/**
	 * Handles a field typed with the wants interface. The injected Optional is delivered by
	 * replacing the field with a lambda that returns it.
	 */
	private static class ImplDeclarationWantSpecialField implements DeclarationWant {
		private final Object mInstance;
		private final Field mField;
		private Object mImportedValue;

		public ImplDeclarationWantSpecialField(Object instance, Field field) {
			mInstance = instance;
			mField = field;
		}

		@Override
		public void setValue(Optional<?> value) {
			try {
				// value must not be null, because isPresent is called on it. An empty Optional
				// stores null as the imported value.
				mImportedValue = value.isPresent() ? value.get() : null;
				mField.set(mInstance, (wants<Object>) () -> (Optional<Object>) value);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override
		public Object getImportedValue() {
			return mImportedValue;
		}

		@Override
		public Class<?> getDeclaredType() {
			return getGeneric(mField);
		}

		@Override
		public Optional<?> getValue() {
			try {
				wants<?> value = (wants<?>) mField.get(mInstance);
				if (value == null) {
					// An unset field reads as an empty Optional instead of null.
					return Optional.none();
				}
				return value.want();
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.Want;
		}

		@Override
		public String toString() {
			return "want " + getDeclaredType() + " as " + mField.getName();
		}
	}

	/**
	 * Handles an Optional field that was null during the scan. The injected Optional is written
	 * into the field directly.
	 */
	private static class ImplDeclarationWantOptionalField implements DeclarationWant {
		private final Object mInstance;
		private final Field mField;
		private Object mImportedValue;

		public ImplDeclarationWantOptionalField(Object instance, Field field) {
			mInstance = instance;
			mField = field;
		}

		@Override
		public void setValue(Optional<?> value) {
			try {
				mImportedValue = value.isPresent() ? value.get() : null;
				mField.set(mInstance, value);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override
		public Object getImportedValue() {
			return mImportedValue;
		}

		@Override
		public Class<?> getDeclaredType() {
			return getGeneric(mField);
		}

		@Override
		public Optional<?> getValue() {
			try {
				Optional<?> optional = (Optional<?>) mField.get(mInstance);
				if (optional == null) {
					return Optional.none();
				}
				return optional;
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.Want;
		}

		@Override
		public String toString() {
			return "want " + getDeclaredType() + " as " + mField.getName();
		}
	}

	/**
	 * Export lifecycle: createExport calls the field's Callable once and keeps the result,
	 * getExport returns it, and freeExport destroys it and clears it. After freeExport,
	 * createExport may be called again.
	 */
	private static class ImplDeclarationExportField implements DeclarationExport {
		private final Object mInstance;
		private final Field mField;
		private Object mExportedInstance;

		public ImplDeclarationExportField(Object instance, Field field) {
			mInstance = instance;
			mField = field;
		}

		@Override
		public Callable<?> getExportFunction() {
			try {
				return (Callable<?>) mField.get(mInstance);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override
		public void createExport() throws Throwable {
			// A second create without a free in between throws instead of overwriting and losing
			// the first instance.
			if (mExportedInstance != null) {
				throw new IllegalStateException("already created");
			}
			Object instance = getExportFunction().call();
			if (instance == null) {
				// A null from the callable is rejected, so a non-null mExportedInstance reliably
				// means "created".
				throw new ImplServiceContainer.NullExportNotAllowedException(" as done by " + getExportFunction());
			}
			mExportedInstance = instance;
		}

		@Override
		public Object getExport() {
			// Calling get or free before create throws an IllegalStateException.
			if (mExportedInstance == null) {
				throw new IllegalStateException("not yet created");
			}
			return mExportedInstance;
		}

		@Override
		public void freeExport() {
			if (mExportedInstance == null) {
				throw new IllegalStateException("not yet created");
			}
			Lang.destroy(mExportedInstance);
			// Clearing the field makes getExport fail again and allows createExport to run once
			// more.
			mExportedInstance = null;
		}

		@Override
		public Class<?> getDeclaredType() {
			return getGeneric(mField);
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.Export;
		}

		@Override
		public String toString() {
			return "export " + getDeclaredType() + " from " + mField.getName();
		}
	}

	/**
	 * Runs the field's current Runnable. The field is read again on every getRunner call, so a
	 * reassignment made before execute takes effect.
	 */
	private static class ImplDeclarationRunOnceField implements DeclarationRunOnce {
		private final Object mInstance;
		private final Field mField;

		public ImplDeclarationRunOnceField(Object instance, Field field) {
			mInstance = instance;
			mField = field;
		}

		@Override
		public Runnable getRunner() {
			try {
				return (Runnable) mField.get(mInstance);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override
		public void execute() throws Throwable {
			getRunner().run();
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.Run;
		}

		@Override
		public String toString() {
			return "runOnce " + getRunner() + " from " + mField.getName();
		}
	}

	/**
	 * The debug check is done on every call, so switching the feature on or off takes effect
	 * immediately.
	 */
	private void log(String what, Object... args) {
		if (ServiceContainer.FeaturesContainer.Debug.isActive()) {
			Lang.println(what, args);
		}
	}
}
