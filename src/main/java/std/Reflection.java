/*
 * Looks up annotations and, for classes, walks the superclass chain, so an annotation declared on
 * any ancestor is found even when the annotation type is not marked @Inherited.
 */
package std;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

import javax.annotation.Nullable;

/**
 * Reflection helpers.
 */
public final class Reflection {
  /**
   * The class is not meant to be instantiated; the throw also stops construction through
   * reflection.
   */
  private Reflection() {
    throw new InternalError();
  }

  /**
   * @return the annotation of the given type on the element, or null. For a class, its super
   * classes are searched as well.
   */
  @Nullable
  public static <A extends Annotation> A getAnnotation(AnnotatedElement element, Class<A> type) {
    A a = element.getAnnotation(type);
    // Only classes are walked, and the nearest ancestor that has the annotation wins; methods,
    // fields and interfaces are checked on the element alone.
    if (a == null && element instanceof Class) {
      Class<?> c = ((Class<?>) element).getSuperclass();
      while (a == null && c != null) {
        a = c.getAnnotation(type);
        c = c.getSuperclass();
      }
    }
    return a;
  }
}
