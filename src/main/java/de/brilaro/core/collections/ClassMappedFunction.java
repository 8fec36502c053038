package de.brilaro.core.collections;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import std.Function;

/**
 * Uses internally {@link ClassMapped} and adapts a call/apply pattern to it.
 *
 * @param <R> Result Type
 */
public final class ClassMappedFunction<R> implements Function<R, Object> {
   private ClassMapped<Function<R, Object>> mBindings = new ClassMapped<>();

   /**
    * Calls {@link #applyFirst(Object)}
    *
    * @param src input source
    * @return output
    */
   @NotNull
   @Override
   public R apply(@NotNull Object src) {
      return applyFirst(src);
   }

   /**
    * Calls only the first found function
    *
    * @param src input source
    * @return output
    */
   @NotNull
   public R applyFirst(@NotNull Object src) {
      // With no matching binding, matchFirst returns null and this call throws a
      // NullPointerException.
      return mBindings.matchFirst(src).apply(src);
   }

   /**
    * Calls all found functions.
    *
    * @param src input source
    * @return output
    */
   public java.util.List<R> applyAll(@NotNull Object src) {
      List<R> rs = new ArrayList<>();
      // Each function runs in binding order; results follow the same order.
      for (Function<R, Object> r : mBindings.matchAll(src)) {
         rs.add(r.apply(src));
      }
      return rs;
   }

   /**
    * The cast is sound only because ClassMapped passes src just to the function bound for a class
    * src is an instance of.
    */
   @SuppressWarnings("unchecked")
   public <Type> ClassMappedFunction<R> thenBind(Class<Type> cls, final Function<R, Type> fn) {
      Function<R, Object> value = new Function<R, Object>() {
         @NotNull
         @Override
         public R apply(@NotNull Object src) {
            return fn.apply((Type) src);
         }
      };
      mBindings.thenBind(cls, value);
      return this;
   }

   @SuppressWarnings("unchecked")
   public static <Type, R> ClassMappedFunction<R> bind(Class<Type> cls, Function<R, Type> fn) {
      return new ClassMappedFunction<R>().thenBind(cls, fn);
   }
}
