/*
 * Holds function interfaces taking one to ten arguments, each with the result type first; the
 * class itself cannot be instantiated.
 */
package std;

/**
 * Function interfaces of arity 1 to 10 (generated, see CodeGen); the result type R comes first.
 */
public class Functions {
	private Functions() { throw new InternalError(); }

	/**
	 * Type parameters after R follow argument order; e.g. Function2<String, Integer, Long> takes
	 * an Integer and a Long and returns a String.
	 */
	public interface Function1<R,T0> {
		R apply(T0 value0);
	}
	public interface Function2<R,T0,T1> {
		R apply(T0 value0,T1 value1);
	}
	public interface Function3<R,T0,T1,T2> {
		R apply(T0 value0,T1 value1,T2 value2);
	}
	public interface Function4<R,T0,T1,T2,T3> {
		R apply(T0 value0,T1 value1,T2 value2,T3 value3);
	}
	public interface Function5<R,T0,T1,T2,T3,T4> {
		R apply(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4);
	}
	public interface Function6<R,T0,T1,T2,T3,T4,T5> {
		R apply(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5);
	}
	public interface Function7<R,T0,T1,T2,T3,T4,T5,T6> {
		R apply(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5,T6 value6);
	}
	public interface Function8<R,T0,T1,T2,T3,T4,T5,T6,T7> {
		R apply(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5,T6 value6,T7 value7);
	}
	public interface Function9<R,T0,T1,T2,T3,T4,T5,T6,T7,T8> {
		R apply(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5,T6 value6,T7 value7,T8 value8);
	}
	public interface Function10<R,T0,T1,T2,T3,T4,T5,T6,T7,T8,T9> {
		R apply(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5,T6 value6,T7 value7,T8 value8,T9 value9);
	}
}
