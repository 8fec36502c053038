package de.brilaro.core.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Categorizes values into specific implementation classes (which does not need to be final concrete implementations).
 *
 * @param <R> Resulting value
 */
public final class ClassMapped<R> {
   private Map<Class<?>, R> classToValue = new LinkedHashMap<>();

   /**
    * Applies the object to each bound closure and returns the first found value which matches the instance type.
    * <ul> <li>O(1) for directly bound classes</li> <li>O(n) otherwise to find a match</li> </ul>
    *
    * @param object a given instance
    * @return the first match or null output
    */
   public R matchFirst(Object object) {
      // The exact runtime class is tried first; a null binding there falls through to the scan.
      R value = classToValue.get(object.getClass());
      if (value != null) {
         return value;
      }
      //no direct class hit, so check each class to see if it could be an instance
      for (Map.Entry<Class<?>, R> e : classToValue.entrySet()) {
         if (e.getKey().isInstance(object)) {
            return e.getValue();
         }
      }
      return null;
   }

   /**
    * Applies the object to each bound closure and returns the all found values which matches the instance type.
    *
    * @param object must not null
    * @return output
    */
   public List<R> matchAll(Object object) {
      List<R> result = new ArrayList<>();
      // Every matching binding is collected in insertion order, including an exact class binding.
      for (Map.Entry<Class<?>, R> e : classToValue.entrySet()) {
         if (e.getKey().isInstance(object)) {
            result.add(e.getValue());
         }
      }
      return result;
   }

   /**
    * Creates/overwrites a binding for the given type.
    *
    * @param cls must not null
    * @param value must not be null
    * @return this output
    */
   public ClassMapped<R> thenBind(Class<?> cls, R value) {
      // Rebinding an existing class replaces the value but keeps its original position in the
      // iteration order.
      classToValue.put(cls, value);
      return this;
   }

   /**
    * Creates a new instance with a single binding.
    */
   public static <R> ClassMapped<R> bind(Class<?> cls, R value) {
      return new ClassMapped<R>().thenBind(cls, value);
   }
}
