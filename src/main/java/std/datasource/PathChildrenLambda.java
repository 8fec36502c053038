/*
 * Stores a long value, a function, an error policy and ten Class values when built, then on each
 * apply passes them, with the argument, to DSStatic02Autogen.consumePathChildren and returns its
 * result; all fields are final and set once.
 */
package std.datasource;

import std.Function;

public final class PathChildrenLambda implements  Function {
    private  final long value;
    private  final Function function;
    private  final DSStatic01Query.WhenError whenError;
    /**
     * The ten type slots are passed by position, so type1 through type10 must match the parameter
     * order of consumePathChildren.
     */
    private  final Class type1;
    private  final Class type2;
    private  final Class type3;
    private  final Class type4;
    private  final Class type5;
    private  final Class type6;
    private  final Class type7;
    private  final Class type8;
    private  final Class type9;
    private  final Class type10;

    public PathChildrenLambda(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8, Class type9, Class type10) {
        this.value = value;
        this.function = function;
        this.whenError = whenError;
        this.type1 = type1;
        this.type2 = type2;
        this.type3 = type3;
        this.type4 = type4;
        this.type5 = type5;
        this.type6 = type6;
        this.type7 = type7;
        this.type8 = type8;
        this.type9 = type9;
        this.type10 = type10;
    }

    @Override
    public final Object apply(Object obj) {
        // The argument is cast to Iterator, so any other non-null argument throws
        // ClassCastException before consumePathChildren runs.
        return DSStatic02Autogen.consumePathChildren(value, function, whenError, type1, type2, type3, type4, type5, type6, type7, type8, type9, type10, (Iterator) obj);
    }
}
