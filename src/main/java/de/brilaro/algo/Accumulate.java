package de.brilaro.algo;

import java.util.Collection;

/**
 * A collection of static methods that fold a sequence of values into a single
 * result by means of an {@link Accumulator}.
 */
public class Accumulate {
	
	
	/**
	 * Combines the current result with the next value and returns the new result.
	 */
	public static interface Accumulator<Result, Value>
	{
			public Result accumulate( Result accumulator, Value in );
	}
	
	
	
	
	/**
	 * Folds all values of the collection into the given start value.
	 */
	public static <Result, Value> Result accumulate( Result accumulator, Collection<Value> value, Accumulator<Result, Value> acc )
	{
		// The start value is returned unchanged when the collection is empty, and the values are
		// folded in iteration order of the collection.
		for (Value v : value)
		{
			accumulator = acc.accumulate( accumulator, v );
		}
		return accumulator;
	}
	
	
	/**
	 * Folds all values of the array into the given start value.
	 */
	public static <Result, Value> Result accumulate( Result accumulator, Value[] value, Accumulator<Result, Value> acc )
	{
		// An empty array returns the start value, and a null array throws before the accumulator
		// is called.
		for (Value v : value)
		{
			accumulator = acc.accumulate( accumulator, v );
		}
		return accumulator;
	}
	
	
	/**
	 * Folds the given variadic values into the given start value. The accumulator
	 * comes before the values so they can be passed as varargs.
	 */
	public static <Result, Value> Result accumulate( Result accumulator, final Accumulate.Accumulator<Result, Value> acc, Value... value )
	{
		// With no varargs the start value is returned as is.
		for (Value v : value)
		{
			accumulator = acc.accumulate( accumulator, v );
		}
		return accumulator;
	}

}
