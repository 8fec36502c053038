/*
 * Builds the declaration objects that a module hands to the service container. Imports holds
 * require and want declarations collected by ImportsBuilder. Exports wraps given instances behind
 * weak references, with an extra strong reference unless created weakly. Events.startIf yields an
 * event that starts a module once another reaches a status. Imports answers a lookup by scanning
 * its declarations in order and taking the first whose declared type is the requested class or a
 * subtype of it. IfState carries a type and status pair for the Services.runOnce overloads, and
 * the small interfaces and annotations give module classes their field and annotation shapes.
 */
package std.services;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Callable;
import std.Lang;
import std.Optional;
import std.services.DeclarationScanner.Declaration;
import std.services.DeclarationScanner.DeclarationEvent;
import std.services.DeclarationScanner.DeclarationExport;
import std.services.DeclarationScanner.DeclarationRequire;
import std.services.DeclarationScanner.DeclarationType;
import std.services.DeclarationScanner.DeclarationWant;
import std.services.DeclarationScanner.EventAction;
import std.services.ServiceContainer.DeclaredModule;
import std.services.ServiceContainer.ServiceStatus;

public class ServiceDSL {

  /**
   * Throws even when reached by reflection, so the class only serves as a namespace for its static
   * members.
   */
  private ServiceDSL () {
    throw new InternalError();
  }

  /**
   * Only packs the arguments; the IfState runOnce overloads in Services later read them back
   * through getWhat and getStatus to build a startIf event.
   */
  public static IfState ifExport (Class<?> export, ServiceStatus status) {
    return new IfState(export, status);
  }

  /**
   * Optional import whose value stays unset until setValue is called.
   */
  private static class ImportsWant implements DeclarationWant {

    private final Class<?> mType;
    private Optional<?> mValue;

    ImportsWant (Class<?> mType) {
      this.mType = mType;
    }

    @Override
    public Class<?> getDeclaredType () {
      return mType;
    }

    @Override
    public Optional<?> getValue () {
      // Before any setValue call, or after setValue(null), this reports an empty Optional instead
      // of null.
      return mValue == null ? Optional.none() : mValue;
    }

    @Override
    public Object getImportedValue () {
      // Unwraps the Optional, giving null when it is empty.
      return getValue().isPresent() ? getValue().get() : null;
    }

    @Override
    public void setValue (Optional<?> value) {
      mValue = value;
    }

    @Override
    public DeclarationType getType () {
      return DeclarationType.Want;
    }
  }

  /**
   * Mandatory import; the value starts as null, and getValue and getImportedValue both return
   * whatever setValue last stored.
   */
  private static class ImportsRequire implements DeclarationRequire {

    private final Class<?> mType;
    private Object mValue;

    ImportsRequire (Class<?> mType) {
      this.mType = mType;
    }

    @Override
    public Class<?> getDeclaredType () {
      return mType;
    }

    @Override
    public void setValue (Object value) {
      mValue = value;
    }

    @Override
    public Object getValue () {
      return mValue;
    }

    @Override
    public Object getImportedValue () {
      return mValue;
    }

    @Override
    public DeclarationType getType () {
      return DeclarationType.Require;
    }

  }

  /**
   * Export of an existing object: the WeakReference is always created, and mHardRef also pins the
   * object unless the export was created weakly.
   */
  private static class ImplExportsInstance implements DeclarationExport {

    private final WeakReference<Object> mInstance;
    private Object mHardRef;
    private final Callable<Object> mFunc;

    ImplExportsInstance (boolean weakly, Object instance) {
      this.mInstance = new WeakReference<>(instance);
      // With weakly set to true only the WeakReference holds the instance, so it can be garbage
      // collected once the caller drops it.
      if (!weakly) {
        mHardRef = instance;
      } else {
        mHardRef = null;
      }
      // The function reads the weak reference on every call, so after collection it yields null.
      mFunc = mInstance::get;
    }

    @Override
    public void createExport () throws Throwable {
    }

    @Override
    public Callable<?> getExportFunction () {
      return mFunc;
    }

    @Override
    public Class<?> getDeclaredType () {
      // Reads the reference once so the null check and getClass see the same object; once the
      // instance is collected this throws instead of returning a type.
      Object o = mInstance.get();
      if (o == null) {
        throw new RuntimeException("instance already gone");
      } else {
        return o.getClass();
      }
    }

    @Override
    public Object getExport () {
      return mInstance.get();
    }

    @Override
    public void freeExport () {
      // Drops only the strong reference; getExport keeps returning the instance until the garbage
      // collector clears the weak reference.
      mHardRef = null;
    }

    @Override
    public DeclarationType getType () {
      return DeclarationType.Export;
    }
  }

  public static class DependencyNotDeclaredException extends Exception {

    public DependencyNotDeclaredException (String msg) {
      super(msg);
    }
  }

  public static class Imports {

    public static ImportsBuilder define () {
      return new ImportsBuilder();
    }

    private final List<Declaration> mImports;

    private Imports (List<Declaration> imports) {
      this.mImports = imports;
    }

    /**
     * Checks only Want declarations, in list order, and returns the first whose declared type is
     * the requested class or a subtype. For example, want(ArrayList.class) satisfies
     * getOptional(List.class), while a require(List.class) entry is skipped and leads to the
     * exception.
     */
    public <T> Optional<T> getOptional (Class<T> type)
        throws DependencyNotDeclaredException {
      for (Declaration dep : mImports) {
        if (dep.getType() == DeclarationType.Want) {
          DeclarationWant want = (DeclarationWant) dep;
          if (type.isAssignableFrom(want.getDeclaredType())) {
            // Unchecked cast; the element type is not verified here.
            return (Optional<T>) want.getValue();
          }
        }
      }

      throw new DependencyNotDeclaredException(type.getName());
    }

    /**
     * Runs the same scan as getOptional, but over Require declarations, and returns the raw stored
     * value, which is null until setValue is called. With require(ArrayList.class, List.class),
     * get(List.class) returns the ArrayList entry's value because that entry comes first.
     */
    public <T> T get (Class<T> type) throws DependencyNotDeclaredException {
      for (Declaration dep : mImports) {
        if (dep.getType() == DeclarationType.Require) {
          DeclarationRequire require = (DeclarationRequire) dep;
          if (type.isAssignableFrom(require.getDeclaredType())) {
            return (T) require.getValue();
          }
        }
      }

      throw new DependencyNotDeclaredException(type.getName());
    }

    public List<Declaration> getDeclarations () {
      return mImports;
    }

  }

  public static class Exports {

    private final List<Declaration> mExports;

    private Exports (List<Declaration> exports) {
      this.mExports = exports;
    }

    /**
     * Each instance stays strongly held until freeExport is called on its declaration.
     */
    public static Exports provide (Object ...instances) {
      List<Declaration> exports = new ArrayList<>();
      for (Object o : instances) {
        exports.add(new ImplExportsInstance(false, o));
      }
      return new Exports(exports);
    }

    /**
     * Instances are held only through weak references, so the caller must keep them reachable for
     * as long as the export should stay valid.
     */
    public static Exports provideWeakly (Object ...instances) {
      List<Declaration> exports = new ArrayList<>();
      for (Object o : instances) {
        exports.add(new ImplExportsInstance(true, o));
      }
      return new Exports(exports);
    }

    public List<Declaration> getDeclarations () {
      return mExports;
    }
  }

  public static class ImportsBuilder {

    private final List<Declaration> mImports = new ArrayList<>();

    ImportsBuilder () {
    }

    /**
     * Appends one declaration per class in call order, which is the order Imports searches;
     * duplicates are kept and the first one matches.
     */
    public ImportsBuilder require (Class<?> ...clzs) {
      for (Class<?> clz : clzs) {
        mImports.add(new ImportsRequire(clz));
      }
      return this;
    }

    public ImportsBuilder want (Class<?> ...clzs) {
      for (Class<?> clz : clzs) {
        mImports.add(new ImportsWant(clz));
      }
      return this;
    }

    /**
     * Copies the list before wrapping it, so later require or want calls on this builder do not
     * change an Imports already created.
     */
    public Imports create () {
      return new Imports(
          Collections.unmodifiableList(new ArrayList<>(mImports)));
    }

  }

  /**
   * Retained at run time so the annotation can be read reflectively from a class.
   */
  @Retention(value = RetentionPolicy.RUNTIME)
  public @interface DeclarationOffset {
    int value();
  }

  @Retention(value = RetentionPolicy.RUNTIME)
  public @interface After {

    Class<?>[] value();
  }

  public static abstract class Module {

  }

  public static interface run extends Runnable {

    @Override
    void run ();
  }

  public static interface export<T> extends Callable<T> {
  }

  public static class DeclRequire<T> implements require<T> {

    public DeclRequire (Class<T> clz) {
      requiredClass = clz;
    }

    Class<T> requiredClass;

    @Override
    public T require () {
      return null;
    }

    public Class<T> getRequiredClass () {
      return requiredClass;
    }
  }

  public static interface require<T> {

    T require ();
  }

  public static interface wants<T> {

    Optional<T> want ();
  }

  public static class Events {

    private Events () {
    }

    public static event startIf (Class<?> what, ServiceStatus status) {

      // Local class that captures what and status from the enclosing call.
      class startIf implements event {

        @Override
        public DeclarationType getType () {
          return DeclarationType.Event;
        }

        @Override
        public EventAction onStatusChanged (DeclaredModule forModule, Class<?> ofType,
                                            DeclaredModule export) {
          // Fires only when the changed type is what or a subtype and forModule has exactly the
          // captured status. For example, startIf(List.class, Failed) starts export for ofType
          // ArrayList when forModule is Failed, and returns Ignored for ofType String.
          if (what.isAssignableFrom(ofType) && forModule.getStatus() == status) {

            Lang.println("Event: starting module {}, because {} reached {}", export, ofType.getName(), status);
            export.start();

            return EventAction.Processed;
          }

          return EventAction.Ignored;
        }
      }

      return new startIf();
    }
  }

  public static interface event extends DeclarationEvent {

  }

  public static class IfState {

    private final Class<?> mWhat;
    private final ServiceStatus mStatus;

    private IfState (Class<?> what, ServiceStatus status) {
      this.mWhat = what;
      this.mStatus = status;
    }

    public ServiceStatus getStatus () {
      return mStatus;
    }

    public Class<?> getWhat () {
      return mWhat;
    }
  }

}
