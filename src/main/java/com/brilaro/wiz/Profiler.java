/*
 * Profiling hooks started with a class and message, then stopped or reset.
 */
package com.brilaro.wiz;

public interface Profiler {

  void start(Class<?> clazz, String msg);

  void stop();

  void reset();
  
}
