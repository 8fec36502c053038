/*
 * Provides fixed-size tuples of one to ten values, each with its own type parameter. Each TListN
 * inherits the getters of all smaller tuples, so a TList3 can be passed wherever a TList2 or
 * TList1 with the same leading types is expected. Instances come only from the overloaded create
 * methods, which choose the tuple size by the number of arguments. Values are stored in final
 * fields and may be null.
 */
package std;

/**
 * Typed tuples TList1..TList10 (generated, see CodeGen.genTypedDerivatedLists): each TListN extends
 * TList(N-1) and adds its last value.
 */
public class TypedList {
	/**
	 * No instance of the base class itself is made; it only serves as the common supertype of all
	 * tuples.
	 */
	private TypedList() {
	}

/**
 * The root tuple holds item 0, and every larger tuple stores its item 0 here through the chain of
 * super calls.
 */
public static class TList1<T0> extends TypedList {
	private final T0 mValue0;
	/**
	 * The constructor is private, yet create can call it, because nested classes share private
	 * access within the enclosing top-level class.
	 */
	private TList1(T0 value0) {
		mValue0 = value0;
	}
	public T0 getItem0(){
		return mValue0;
	}
}
/**
 * Overloading on argument count picks the size: create(a) gives a TList1, create(a, b) gives a
 * TList2, and so on up to ten.
 */
public static <T0> TList1<T0> create(T0 value0) {
	return new TList1<>(value0);
}
public static class TList2<T0,T1> extends TList1<T0> {
	private final T1 mValue1;
	private TList2(T0 value0,T1 value1) {
		// Each constructor passes the leading values up, so a TList2 keeps mValue0 in its TList1
		// part and stores only mValue1 itself.
		super(value0);
		mValue1 = value1;
	}
	public T1 getItem1(){
		return mValue1;
	}
}
public static <T0,T1> TList2<T0,T1> create(T0 value0,T1 value1) {
	// Type arguments are inferred from the arguments, so create(1, "a") yields a TList2<Integer,
	// String>.
	return new TList2<>(value0,value1);
}
/**
 * After create(a, b, c), getItem0() returns a, getItem1() returns b and getItem2() returns c.
 */
public static class TList3<T0,T1,T2> extends TList2<T0,T1> {
	private final T2 mValue2;
	private TList3(T0 value0,T1 value1,T2 value2) {
		super(value0,value1);
		mValue2 = value2;
	}
	public T2 getItem2(){
		return mValue2;
	}
}
public static <T0,T1,T2> TList3<T0,T1,T2> create(T0 value0,T1 value1,T2 value2) {
	return new TList3<>(value0,value1,value2);
}
public static class TList4<T0,T1,T2,T3> extends TList3<T0,T1,T2> {
	private final T3 mValue3;
	private TList4(T0 value0,T1 value1,T2 value2,T3 value3) {
		super(value0,value1,value2);
		mValue3 = value3;
	}
	public T3 getItem3(){
		return mValue3;
	}
}
public static <T0,T1,T2,T3> TList4<T0,T1,T2,T3> create(T0 value0,T1 value1,T2 value2,T3 value3) {
	return new TList4<>(value0,value1,value2,value3);
}
public static class TList5<T0,T1,T2,T3,T4> extends TList4<T0,T1,T2,T3> {
	private final T4 mValue4;
	private TList5(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4) {
		super(value0,value1,value2,value3);
		mValue4 = value4;
	}
	public T4 getItem4(){
		return mValue4;
	}
}
public static <T0,T1,T2,T3,T4> TList5<T0,T1,T2,T3,T4> create(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4) {
	return new TList5<>(value0,value1,value2,value3,value4);
}
public static class TList6<T0,T1,T2,T3,T4,T5> extends TList5<T0,T1,T2,T3,T4> {
	private final T5 mValue5;
	private TList6(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5) {
		super(value0,value1,value2,value3,value4);
		mValue5 = value5;
	}
	public T5 getItem5(){
		return mValue5;
	}
}
public static <T0,T1,T2,T3,T4,T5> TList6<T0,T1,T2,T3,T4,T5> create(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5) {
	return new TList6<>(value0,value1,value2,value3,value4,value5);
}
public static class TList7<T0,T1,T2,T3,T4,T5,T6> extends TList6<T0,T1,T2,T3,T4,T5> {
	private final T6 mValue6;
	private TList7(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5,T6 value6) {
		super(value0,value1,value2,value3,value4,value5);
		mValue6 = value6;
	}
	public T6 getItem6(){
		return mValue6;
	}
}
public static <T0,T1,T2,T3,T4,T5,T6> TList7<T0,T1,T2,T3,T4,T5,T6> create(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5,T6 value6) {
	return new TList7<>(value0,value1,value2,value3,value4,value5,value6);
}
public static class TList8<T0,T1,T2,T3,T4,T5,T6,T7> extends TList7<T0,T1,T2,T3,T4,T5,T6> {
	private final T7 mValue7;
	private TList8(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5,T6 value6,T7 value7) {
		// Building a TList8 runs eight constructors, one per level, and each stores a single
		// field.
		super(value0,value1,value2,value3,value4,value5,value6);
		mValue7 = value7;
	}
	public T7 getItem7(){
		return mValue7;
	}
}
public static <T0,T1,T2,T3,T4,T5,T6,T7> TList8<T0,T1,T2,T3,T4,T5,T6,T7> create(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5,T6 value6,T7 value7) {
	return new TList8<>(value0,value1,value2,value3,value4,value5,value6,value7);
}
public static class TList9<T0,T1,T2,T3,T4,T5,T6,T7,T8> extends TList8<T0,T1,T2,T3,T4,T5,T6,T7> {
	private final T8 mValue8;
	private TList9(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5,T6 value6,T7 value7,T8 value8) {
		super(value0,value1,value2,value3,value4,value5,value6,value7);
		mValue8 = value8;
	}
	public T8 getItem8(){
		return mValue8;
	}
}
public static <T0,T1,T2,T3,T4,T5,T6,T7,T8> TList9<T0,T1,T2,T3,T4,T5,T6,T7,T8> create(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5,T6 value6,T7 value7,T8 value8) {
	return new TList9<>(value0,value1,value2,value3,value4,value5,value6,value7,value8);
}
/**
 * This is the largest size; there is no create overload for more than ten values.
 */
public static class TList10<T0,T1,T2,T3,T4,T5,T6,T7,T8,T9> extends TList9<T0,T1,T2,T3,T4,T5,T6,T7,T8> {
	private final T9 mValue9;
	private TList10(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5,T6 value6,T7 value7,T8 value8,T9 value9) {
		super(value0,value1,value2,value3,value4,value5,value6,value7,value8);
		mValue9 = value9;
	}
	public T9 getItem9(){
		return mValue9;
	}
}
public static <T0,T1,T2,T3,T4,T5,T6,T7,T8,T9> TList10<T0,T1,T2,T3,T4,T5,T6,T7,T8,T9> create(T0 value0,T1 value1,T2 value2,T3 value3,T4 value4,T5 value5,T6 value6,T7 value7,T8 value8,T9 value9) {
	return new TList10<>(value0,value1,value2,value3,value4,value5,value6,value7,value8,value9);
}
}
