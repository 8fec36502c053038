/*
 * Narrows std.Function so that apply takes a non-null value and may return null.
 */
package com.brilaro.wiz.relational;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public interface Function <R,V> extends std.Function<R,V>{
    @Override
    @Nullable R apply(@NotNull V value);
}
