package std;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Scope;
import std.concurrent.Task;

/**
 * Statics for the lang.
 */
public class Lang extends LangCasts {

    /**
     * Only print and println go through the facade; format and formatDebug do not.
     */
    public static void setPrintFacade(PrintFacade m) {
        sPrintFace = m;
    }

    private Lang() {
        // Throwing here also blocks instantiation through reflection.
        throw new InternalError();
    }

    /**
     * Schedules an asynchronous background task.
     */
    public static <Value> Task<Value> async(Callable<Result<Value, ? extends Err<?>>> task) {
        return Task.create(Exec.inBackground(), task);
    }

    /**
     * Schedules an asynchronous background task bound to the given {@link Scope}.
     * <p>
     * If at the time the task is executed, the scope has already been left,
     * the task is discarded.
     *
     * @param scope The scope to execute in.
     */
    public static <Value> Task<Value> asyncIn(Scope scope, Callable<Result<Value, ? extends Err<?>>> task) {
        return Task.createIn(
            scope,
            Exec.WhenOutOfScope.Discard,
            Exec.inBackground(),
            task);
    }

    /**
     * Registers a mapping function, that is applied by {@link #applyErrMapping(Err)}.
     */
    @Proposal
    public static void addErrMapping(ErrMapping m) {
        // Mappings apply in registration order.
        sErrMappings.add(m);
    }

    /**
     * Applies all registered mappings to the given error, in order of registration.
     *
     * @return List of the non-null mapped errors.
     */
    public static List<Err<?>> applyErrMapping(Err<?> err) {
        // With no mappings, or when all of them return null, the result is an empty list.
        List<Err<?>> l = new ArrayList<>();
        for (var m : sErrMappings) {
            var e = m.map(err);
            if (e != null) {
                l.add(e);
            }
        }
        return l;
    }

    /**
     * Tries all TypeMatcher in the list subsequently, if none of them returns a non-null result
     * the <code>else</code> matcher is being called.
     *
     * @param <Res> Generic return type
     */
    @SafeVarargs
    public static <Res> Res match(Object o, ElseMatcher<Res> els, TypeMatcher<Res>... matchers) {
        // A null object skips all matchers and reaches els as None.NIL. Matchers run in array
        // order, and a null result counts as no match, so a matcher can't return null as a real
        // result.
        if (o == null) {
            return els.apply(None.NIL);
        }
        for (var matcher : matchers) {
            Res res = matcher.apply(o);
            if (res != null) {
                return res;
            }
        }
        return els.apply(o);
    }

    /**
     * Matches the trace of <code>e</code> against <code>types</code>.
     * <br>
     * The exception itself, its suppressed exceptions and then its causes are checked.
     */
    @Deprecated
    @SafeVarargs
    public static <Res> Res matchTrace(Throwable e, ElseMatcher<Res> els, TypeMatcher<Res>... types) {
        var res = internalMatchTrace(e, els, types);
        if (res == null) {
            return els.apply(e);
        }
        return res;
    }

    /**
     * Matches the trace of <code>err</code> against <code>types</code>.
     * <p>
     * Following is checked in order:
     * <ul>
     * <li>The error itself.</li>
     * <li>The mapped errors (<code>getMapped()</code>).</li>
     * <li>The cause, either of <code>Err</code> kind or of <code>Throwable</code> type.</li>
     * </ul>
     *
     * @param <Res> Generic return type
     */
    @Deprecated
    @SafeVarargs
    public static <Res> Res matchTrace(Err<?> err, ElseMatcher<Res> els, TypeMatcher<Res>... types) {
        var res = internalMatchTraceErr(err, els, types);
        if (res == null) {
            return els.apply(err);
        }
        return res;
    }

    private static <Res> Res internalMatchTraceErr(Err<?> err, ElseMatcher<Res> els, TypeMatcher<Res>... types) {
        if (err == null) {
            return els.apply(None.NIL);
        }
        // Check the error itself, then its mapped errors
        for (var m : types) {
            Res res = m.apply(err);
            if (res != null) {
                return res;
            }
        }
        for (var ie : err.getMapped()) {
            for (var m : types) {
                Res res = m.apply(ie);
                if (res != null) {
                    return res;
                }
            }
        }
        // When both causes come out null, err is tried once more and null is returned, which lets
        // the public caller apply els.
        if (err.getCauseErr().get(null) == null && err.getCauseThrowable().get(null) == null) {
            // no inner causes, match for err only
            for (var m : types) {
                Res res = m.apply(err);
                if (res != null) {
                    return res;
                }
            }
            return null;
        }
        // A Throwable cause takes precedence over an Err cause, and its result is returned as is,
        // without trying err again afterwards.
        if (err.getCauseThrowable().isPresent()) {
            return internalMatchTrace(err.getCauseThrowable().get(), els, types);
        }
        // The Err cause chain is searched recursively; a null result there falls through to the
        // final check of err.
        var inner = internalMatchTraceErr(err.getCauseErr().get(), els, types);
        if (inner != null) {
            return inner;
        }
        // if not found, finally apply err
        for (var m : types) {
            Res res = m.apply(err);
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    private static <Res> Res internalMatchTrace(Throwable e, ElseMatcher<Res> els, TypeMatcher<Res>... types) {
        // A null throwable yields the else result directly; the public wrapper calls els again
        // only if that result is null.
        if (e == null) {
            return els.apply(None.NIL);
        }
        if (e.getCause() == null) {
            // If there is no cause, we check the direct type and suppressed exceptions
            for (var m : types) {
                Res res = m.apply(e); // check exception itself first
                if (res != null) {
                    return res;
                }
            }
            for (var m : types) {
                // Matchers form the outer loop, so the first matcher that matches any suppressed
                // exception wins over later matchers, whatever the suppressed order. Causes and
                // suppressed lists of suppressed exceptions are not searched.
                for (var se : e.getSuppressed()) {
                    Res res = m.apply(se); // then check suppressed
                    if (res != null) {
                        return res;
                    }
                }
            }
            return null;
        }
        for (var m : types) {
            Res res = m.apply(e); // check exception itself first
            if (res != null) {
                return res;
            }
        }
        for (var m : types) {
            for (var se : e.getSuppressed()) {
                Res res = m.apply(se); // then check suppressed
                if (res != null) {
                    return res;
                }
            }
        }
        // Maybe the exception wraps an Err. In that case, we drill down the wrapped error.
        if (e instanceof Err.ErrException ie) {
            // An ErrException with an Err cause switches to the Err chain; its Throwable cause is
            // then not visited, even if the Err search returns null.
            Err err = ie.getErrCause();
            if (err != null) {
                return internalMatchTraceErr(err, els, types);
            }
        }
        if (e.getCause() != null) {
            // continue with the cause
            return internalMatchTrace(e.getCause(), els, types);
        }
        return null;
    }

    /**
     * Generates a TypeMatcher that applies the given function, if the matched object is of the
     * given type.
     * <p>
     * If an <code>Err</code> type is searched, an <code>ErrException</code> is unwrapped to its
     * error cause first.
     */
    // We return null to be as fast as possible
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <Res, Type> TypeMatcher<Res> is(final Class<Type> type, final Function<Res, Type> applies) {
        return (e) -> {
            if (e == null) {
                return null;
            }
            // An ErrException is replaced by its Err cause only when an Err type is sought;
            // matchers for Throwable types still see the exception itself.
            if (Err.class.isAssignableFrom(type) && e instanceof Err.ErrException) {
                // map back to inner error, if the matcher wants to find an inner one,
                // otherwise its a throwable then...
                e = ((Err.ErrException) e).getErrCause();
            }
            if (type.isAssignableFrom(e.getClass())) {
                return applies.apply((Type) e);
            }
            return null;
        };
    }

    public static <Res, E extends Err<En>, En extends Enum<En>> TypeMatcher<Res> is(
        Class<E> type,
        En code,
        Function<Res, E> applies) {
        return (e) -> {
            // Unwrapping here is unconditional, so this matcher never matches the ErrException
            // itself. The enum code is compared by identity.
            if (e instanceof Err.ErrException ex) {
                // map back to inner error, if the matcher wants to find an inner one,
                // otherwise its a throwable then...
                e = ex.getErrCause();
            }
            if (type.isAssignableFrom(e.getClass()) && ((E) e).getType() == code) {
                return applies.apply((E) e);
            }
            return null;
        };
    }

    public static <Res> TypeMatcher<Res> isInterrupt(Function<Res, Object> applies) {
        return new TypeMatcher<Res>() {
            @Override
            public Res apply(Object error) {
                // Tried in this order; the first non-null result wins. Fresh matchers are built on
                // every call.
                Res r = is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, e -> applies.apply(e)).apply(error);
                if (r != null) {
                    return r;
                }
                r = is(AsyncErr.class, AsyncErr.AsyncErrType.Ignored, e -> applies.apply(e)).apply(error);
                if (r != null) {
                    return r;
                }
                r = is(InterruptedException.class, e -> applies.apply(e)).apply(error);
                if (r != null) {
                    return r;
                }
                r = is(CancellationException.class, e -> applies.apply(e)).apply(error);
                if (r != null) {
                    return r;
                }
                return null;
            }
        };
    }

    /**
     * Type check by class name: matches if the object is of the named class or extends it.
     * Returns <code>null</code> if the class can not be found.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <Res, Type> TypeMatcher<Res> is(final String className, final Function<Res, Type> applies) {
        return (e) -> {
            if (e == null) {
                return null;
            }
            Class c;
            try {
                // Resolved on every application through Lang's class loader; a name that can't be
                // loaded makes the matcher report no match rather than fail.
                c = Class.forName(className);
            } catch (ClassNotFoundException ex) {
                return null;
            }
            if (c.isAssignableFrom(e.getClass())) {
                return applies.apply((Type) e);
            }
            return null;
        };
    }

    public static <Res> ElseMatcher<Res> unmatched(Function<Res, Object> els) {
        return (e) -> {
            if (e == null) {
                return els.apply(None.NIL);
            }
            return els.apply(e);
        };
    }

    public static ElseMatcher<None> unmatched_(Procedure<Object> els) {
        return (e) -> {
            if (e == null) {
                els.apply(None.NIL);
            } else {
                els.apply(e);
            }
            // Always returns None.NIL, so a match using this fallback never yields null.
            return None.NIL;
        };
    }

    public static <Type> TypeMatcher<None> is_(final Class<Type> type, final Procedure<Type> applies) {
        return (e) -> {
            if (e == null) {
                return null;
            }
            if (type.isAssignableFrom(e.getClass())) {
                applies.apply((Type) e);
                // Returning None.NIL rather than null is what marks the procedure as a match.
                return None.NIL;
            }
            return null;
        };
    }

    /**
     * Destroys the given object, if it is {@link Destroyable}.
     */
    public static void destroy(Object wrapper) {
        if (wrapper instanceof Destroyable) {
            ((Destroyable) wrapper).destroy();
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked exceptions leave without a
     * throws clause; the erased cast never fails.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> void throwUncheckedException(Throwable t) throws T {
        // rethrows any throwable without the compiler requiring it to be declared
        throw (T) t;
    }

    private static String getPrintCallOrigin() {
        StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
        // Index 4 is the caller of println or formatDebug: frame 0 is Thread.getStackTrace, 1 this
        // method, 2 applyLangFeatures, 3 println or formatDebug. Reaching applyLangFeatures
        // through any other call path reports the wrong frame.
        return String.format("(%s:%s)", callStack[4].getFileName(), callStack[4].getLineNumber());
    }

    /**
     * Differs to <code>String.format</code> by just replacing all occurrences of <code>{}</code> by the next
     * parameter value.
     *
     * @param pat  The pattern.
     * @param args Arguments/parameters list for replacement, a null argument is added as 'null'.
     * @return Final log-string.
     */
    public static String format(String pat, Object... args) {
        var msg = new StringBuilder();
        char cur;
        // Starts at -1 so the pre-increment gives index 0 for the first placeholder. Placeholders
        // beyond args.length produce nothing, surplus args are ignored, and a '{' not followed by
        // '}' is copied as is. Example: format("a{}b{}", 1) gives "a1b".
        int argcnt = -1;
        for (int i = 0; i < pat.length(); i++) {
            cur = pat.charAt(i);
            if (cur == '{') {
                if ((i < pat.length() - 1) && (pat.charAt(i + 1) == '}')) {
                    i++;
                    if (++argcnt < args.length) {
                        if (args[argcnt] == null) {
                            msg.append("null");
                        } else {
                            msg.append(args[argcnt]);
                        }
                    }
                } else {
                    msg.append(cur);
                }
            } else {
                msg.append(cur);
            }
        }
        return msg.toString();
    }

    /**
     * Like {@link #format(String, Object...)} but postfixes the message with call origin, if active.
     */
    public static String formatDebug(String pat, Object... args) {
        // The origin suffix joins the pattern before substitution, so a "{}" in the thread name
        // would be filled from args as well.
        pat = applyLangFeatures(pat);
        return format(pat, args);
    }

    /**
     * Prints a message and a line separator via the print facade, postfixed with the call origin, if active.
     */
    public static void println(String pat, Object... args) {
        pat = applyLangFeatures(pat);
        sPrintFace.println(pat, args);
    }

    /**
     * Unlike println, no call origin is appended.
     */
    public static void print(String pat, Object... args) {
        sPrintFace.print(pat, args);
    }

    private static String applyLangFeatures(String msg) {
        if (FeaturesLang.LogPrintCallOrigin.isActive()) {
            msg += "\t\t <---" + getPrintCallOrigin() + " [" + Thread.currentThread().getName() + "]";
        }
        return msg;
    }

    public static String getHash(Hashable o) {
        HashCalculator c = getHashCalculator();
        if (o != null) {
            // A null object adds nothing, so the result is the hash of a freshly reset calculator.
            o.hash(c);
        }
        return c.getHash();
    }

    public static HashCalculator getHashCalculator() {
        if (OPTION_HASH_USE_THREAD_LOCAL) {
            // One calculator per thread, created on first use and reset on every call. A
            // calculator obtained earlier on the same thread is wiped by the next call, so finish
            // with one before asking for another.
            var c = sHashProvider.get();
            if (c == null) {
                c = new DefaultHashCalculator(HashCalculator.HashAlgorithm.MD5);
                sHashProvider.set(c);
            }
            // The thread's instance is reused, reset for every hash
            c.reset();
            return c;
        } else {
            return new DefaultHashCalculator(HashCalculator.HashAlgorithm.MD5);
        }
    }

    public static HashCalculator getHashCalculator(HashCalculator.HashAlgorithm t) {
        // Always a new instance, independent of the thread-local one.
        return new DefaultHashCalculator(t);
    }

    /**
     * Sleeps like Thread.sleep, but ignores interrupts.
     *
     * @return The elapsed time in milliseconds.
     */
    public static long sleep(long time, TimeUnit unit) {
        var started = System.currentTimeMillis();
        try {
            // An interrupt ends the sleep early, and Thread.sleep clears the interrupt status when
            // it throws; the status is not restored, and the returned time is then shorter than
            // requested.
            Thread.sleep(unit.toMillis(time));
        } catch (InterruptedException ie) {
        }
        return System.currentTimeMillis() - started;
    }

    /**
     * Prints the given info followed by the current call stack.
     */
    public static void printCallStack(String info) {
        println(info);
        println(traceToString(Thread.currentThread().getStackTrace()));
    }

    public static String getCallStack() {
        return traceToString(Thread.currentThread().getStackTrace());
    }

    private static String traceToString(StackTraceElement[] traces) {
        var str = new StringBuilder();
        // Starts at 3, leaving out the first three frames of the array, the first two being
        // Thread.getStackTrace and printCallStack or getCallStack.
        for (int i = 3; i < traces.length; i++) {
            str.append("\t");
            append(str, traces[i]);
            str.append('\n');
        }
        return str.toString();
    }

    private static void append(StringBuilder str, StackTraceElement e) {
        str.append(e.getClassName());
        str.append('.');
        str.append(e.getMethodName());
        str.append('(');
        str.append(e.getFileName());
        str.append(':');
        str.append(e.getLineNumber());
        str.append(')');
    }

    public static boolean equals(Object o1, Object o2) {
        // Two nulls are equal, and o1.equals is never called when o1 is null.
        return ((o1 == o2) || (o1 != null && o1.equals(o2)));
    }

    public static void getBytes(long v, byte[] b, int offset) {
        getBytesBE(v, b, offset);
    }

    public static byte[] getBytes(long v) {
        byte[] b = new byte[8];
        getBytesBE(v, b, 0);
        return b;
    }

    public static void getBytesBE(long v, byte[] b, int offset) {
        b[offset + 0] = (byte) (v >>> 56);
        b[offset + 1] = (byte) (v >>> 48);
        b[offset + 2] = (byte) (v >>> 40);
        b[offset + 3] = (byte) (v >>> 32);
        b[offset + 4] = (byte) (v >>> 24);
        b[offset + 5] = (byte) (v >>> 16);
        b[offset + 6] = (byte) (v >>> 8);
        b[offset + 7] = (byte) (v >>> 0);
    }

    /**
     * Writes at indexes 0 to 7 only; there is no offset parameter.
     */
    public static void getBytesLE(long v, byte[] b) {
        b[7] = (byte) (v >>> 56);
        b[6] = (byte) (v >>> 48);
        b[5] = (byte) (v >>> 40);
        b[4] = (byte) (v >>> 32);
        b[3] = (byte) (v >>> 24);
        b[2] = (byte) (v >>> 16);
        b[1] = (byte) (v >>> 8);
        b[0] = (byte) (v >>> 0);
    }

    public static long getLong(byte[] b) {
        return getLongBE(b, 0);
    }

    /**
     * Same bytes as getLongBE, read in reverse order.
     */
    public static long getLongLE(byte[] b, int offset) {
        long v = 0;
        v += getLong(b[offset + 7], b[offset + 6], b[offset + 5], b[offset + 4], b[offset + 3], b[offset + 2],
            b[offset + 1], b[offset + 0]);
        return v;
    }

    public static long getLongBE(byte[] b, int offset) {
        long v = 0;
        v += getLong(b[offset + 0], b[offset + 1], b[offset + 2], b[offset + 3], b[offset + 4], b[offset + 5],
            b[offset + 6], b[offset + 7]);
        return v;
    }

    public static void getBytes(int v, byte[] b, int offset) {
        getBytesBE(v, b, offset);
    }

    public static byte[] getBytes(int v) {
        byte[] b = new byte[4];
        getBytesBE(v, b, 0);
        return b;
    }

    public static void getBytesBE(int v, byte[] b, int offset) {
        b[offset + 0] = (byte) (v >>> 24);
        b[offset + 1] = (byte) (v >>> 16);
        b[offset + 2] = (byte) (v >>> 8);
        b[offset + 3] = (byte) (v >>> 0);
    }

    public static void getBytesLE(int v, byte[] b) {
        b[3] = (byte) (v >>> 24);
        b[2] = (byte) (v >>> 16);
        b[1] = (byte) (v >>> 8);
        b[0] = (byte) (v >>> 0);
    }

    public static int getInt(byte[] b) {
        return getIntBE(b, 0);
    }

    public static int getIntLE(byte[] b, int offset) {
        int v = 0;
        v += getInt(b[offset + 3], b[offset + 2], b[offset + 1], b[offset + 0]);
        return v;
    }

    public static int getIntBE(byte[] b, int offset) {
        int v = 0;
        v += getInt(b[offset + 0], b[offset + 1], b[offset + 2], b[offset + 3]);
        return v;
    }

    public static void getBytes(short v, byte[] b, int offset) {
        getBytesBE(v, b, offset);
    }

    public static byte[] getBytes(short v) {
        byte[] b = new byte[2];
        getBytesBE(v, b, 0);
        return b;
    }

    public static void getBytesBE(short v, byte[] b, int offset) {
        b[offset + 0] = (byte) (v >>> 8);
        b[offset + 1] = (byte) (v >>> 0);
    }

    public static void getBytesLE(short v, byte[] b) {
        b[1] = (byte) (v >>> 8);
        b[0] = (byte) (v >>> 0);
    }

    public static short getShort(byte[] b) {
        return getShortBE(b, 0);
    }

    public static short getShortLE(byte[] b, int offset) {
        // The compound assignment narrows implicitly; v starts at 0, so the result equals the
        // decoded value.
        short v = 0;
        v += getShort(b[offset + 1], b[offset + 0]);
        return v;
    }

    public static short getShortBE(byte[] b, int offset) {
        short v = 0;
        v += getShort(b[offset + 0], b[offset + 1]);
        return v;
    }

    public static long getLongVar(byte[] b) {
        if (b.length == 8) {
            return getLong(b);
        } else if (b.length == 4) {
            return getInt(b);
        } else if (b.length == 2) {
            return getShort(b);
        } else {
            // Any other length, including 1, reads only the first byte, unsigned: {0xFF} gives
            // 255. An empty array throws ArrayIndexOutOfBoundsException. The 4- and 2-byte forms
            // are signed and sign-extend: {0xFF, 0xFF} gives -1, not 65535.
            return b[0] & 0xFF;
        }
    }

    /**
     * Returns the Alpha-ARGB in hex: AARRGGBB,... alpha in front!
     */
    public static final String colorToHex(int argb) {
        // Each component is masked to 0..255 and printed as two lowercase hex digits: 0x80FF0000
        // gives "80ff0000".
        return new StringBuilder(8)
            .append(String.format("%02x", (argb >>> 24) & 0xFF))
            .append(String.format("%02x", (argb >>> 16) & 0xFF))
            .append(String.format("%02x", (argb >>> 8) & 0xFF))
            .append(String.format("%02x", (argb >>> 0) & 0xFF))
            .toString();
    }

    /**
     * Reads an int from the given array in BigEndian order.
     */
    public static int readInt(byte[] b, int offset) {
        return getInt(b[offset + 0], b[offset + 1], b[offset + 2], b[offset + 3]);
    }

    /**
     * Writes an int to the given array in BigEndian order.
     */
    public static void writeInt(int v, byte[] b, int offset) {
        b[offset + 0] = (byte) (v >>> 24);
        b[offset + 1] = (byte) (v >>> 16);
        b[offset + 2] = (byte) (v >>> 8);
        b[offset + 3] = (byte) (v >>> 0);
    }

    /**
     * Reads a long from the given array in BigEndian order.
     */
    public static long readLong(byte[] b, int offset) {
        return getLong(
            b[offset + 0],
            b[offset + 1],
            b[offset + 2],
            b[offset + 3],
            b[offset + 4],
            b[offset + 5],
            b[offset + 6],
            b[offset + 7]);
    }

    /**
     * Writes an long to the given array in BigEndian order.
     */
    public static void writeLong(long v, byte[] b, int offset) {
        b[offset + 0] = (byte) (v >>> 56);
        b[offset + 1] = (byte) (v >>> 48);
        b[offset + 2] = (byte) (v >>> 40);
        b[offset + 3] = (byte) (v >>> 32);
        b[offset + 4] = (byte) (v >>> 24);
        b[offset + 5] = (byte) (v >>> 16);
        b[offset + 6] = (byte) (v >>> 8);
        b[offset + 7] = (byte) (v >>> 0);
    }

    public static int memcmp(byte[] b1, byte[] b2, int len) throws IndexOutOfBoundsException {
        // len must not exceed either array length, otherwise IndexOutOfBoundsException is thrown.
        for (int i = 0; i < len; i++) {
            if (b1[i] != b2[i]) {
                // Bytes compare as unsigned: with equal signs the signed difference already has
                // the right sign, otherwise the negative byte is the larger one. Example: 0x80
                // against 0x7F returns 1. Only the sign of the result carries meaning.
                if ((b1[i] >= 0 && b2[i] >= 0) || (b1[i] < 0 && b2[i] < 0)) {
                    return b1[i] - b2[i];
                } else if (b1[i] < 0 && b2[i] >= 0) {
                    return 1;
                } else if (b2[i] < 0 && b1[i] >= 0) {
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * Compares the two arrays element by element, in a byte fashion (values &lt;0 are taken as bigger bytes).
     * <ul>
     * <li>If the lengths differ, the length difference is returned.</li>
     * <li>If a difference is found, that value is returned.</li>
     * <li>If no difference is found, 0 is returned.</li>
     * </ul>
     */
    public static int memcmp(byte[] b1, byte[] b2) {
        // Lengths decide before content, so a shorter array is always smaller: {0x7F} against {0,
        // 0} returns -1.
        if (b1.length != b2.length) {
            return b1.length - b2.length;
        }
        return memcmp(b1, b2, b1.length);
    }

    public static int memcmp(ByteArray b1, ByteArray b2, long len) throws IndexOutOfBoundsException {
        // Same unsigned byte rule as memcmp(byte[], byte[], int).
        for (int i = 0; i < len; i++) {
            if (b1.get(i) != b2.get(i)) {
                if ((b1.get(i) >= 0 && b2.get(i) >= 0) || (b1.get(i) < 0 && b2.get(i) < 0)) {
                    return b1.get(i) - b2.get(i);
                } else if (b1.get(i) < 0 && b2.get(i) >= 0) {
                    return 1;
                } else if (b2.get(i) < 0 && b1.get(i) >= 0) {
                    return -1;
                }
            }
        }
        return 0;
    }

    public static int memcmp(ByteArray b1, ByteArray b2) {
        // As in the byte[] form, different sizes decide before content.
        if (b1.size() != b2.size()) {
            return (int) (b1.size() - b2.size());
        }
        return memcmp(b1, b2, b1.size());
    }

    /**
     * Returns the container, if it is of one of the <code>search</code> types, otherwise searches
     * recursively in its cause, if this is != null and != container (otherwise endless loop).
     * <p>
     * Works on exceptions as well as on {@link Err} objects.
     */
    @SuppressWarnings("rawtypes")
    protected static Object __firstInTrace(Object container, Class... search) {
        // container must be non-null. It is checked before its causes, so the outermost match
        // wins.
        for (var s : search) {
            if (s.isAssignableFrom(container.getClass())) {
                return container;
            }
        }
        if (container instanceof Throwable) {
            Throwable e = (Throwable) container;
            var cause = e.getCause();
            // For an ErrException only the Err cause is followed, never its Throwable cause.
            if (container instanceof Err.ErrException) {
                return __firstInTrace(((Err.ErrException) container).getErrCause(), search);
            } else if (cause != null && cause != container) {
                return __firstInTrace(e.getCause(), search);
            }
        } else if (container instanceof Err) {
            Err e = (Err) container;
            // An Err cause is preferred over a Throwable cause; only one of them is followed.
            if (e.getCauseErr().isPresent()) {
                var c = e.getCauseErr().get();
                if (c != null && c != container) {
                    return __firstInTrace(c, search);
                }
            } else if (e.getCauseThrowable().isPresent()) {
                return __firstInTrace(e.getCauseThrowable().asNullable(), search);
            }
        }
        return null;
    }

    /**
     * Returns <code>true</code> if any of the <code>search</code> types is found in the trace.
     */
    public static boolean traceContains(Throwable e, @SuppressWarnings("rawtypes") Class... search) {
        return __firstInTrace(e, search) != null;
    }

    /**
     * Returns <code>true</code> if any of the <code>search</code> types is found in the trace.
     */
    public static boolean traceContains(Err e, @SuppressWarnings("rawtypes") Class... search) {
        return __firstInTrace(e, search) != null;
    }

    /**
     * Returns the first instance (type matching) found in the error stack. Can be used to differ between error types
     * (<code>HttpException</code> as cause of a <code>SQLException</code> and so on).
     * <p>
     * This method ignores that there could be more than one in the stack.
     */
    public static Object firstInTrace(Throwable container, @SuppressWarnings("rawtypes") Class... search) {
        return __firstInTrace(container, search);
    }

    /**
     * Same as {@link #firstInTrace(Throwable, Class...)}, for an {@link Err}.
     */
    public static Object firstInTrace(Err container, @SuppressWarnings("rawtypes") Class... search) {
        return __firstInTrace(container, search);
    }

    /**
     * Same as {@link #firstInTrace(Throwable, Class...)}, just that the causes are searched first,
     * so the innermost match is returned:
     * <pre>
     * lastInTrace(someException, Subevent.class, Subsubevent.class)
     * => returns the innermost matching instance in the trace.
     * </pre>
     */
    protected static Object __lastInTrace(Object container, @SuppressWarnings("rawtypes") Class... search) {
        // Causes are searched first and the container is checked last, so the innermost match
        // wins.
        if (container == null) {
            return null;
        }
        Throwable e = null;
        Err oe = null;
        if (container instanceof Throwable) {
            e = (Throwable) container;
            var cause = e.getCause();
            if (container instanceof Err.ErrException) {
                var e2 = __lastInTrace(((Err.ErrException) container).getErrCause(), search);
                if (e2 != null) {
                    return e2;
                }
            } else if (cause != null && cause != container) {
                var e2 = __lastInTrace(e.getCause(), search);
                if (e2 != null) {
                    return e2;
                }
            }
        } else if (container instanceof Err) {
            oe = (Err) container;
            if (oe.getCauseErr().isPresent()) {
                var c = oe.getCauseErr().get();
                if (c != null && c != container) {
                    var e2 = __lastInTrace(c, search);
                    if (e2 != null) {
                        return e2;
                    }
                }
            } else if (oe.getCauseThrowable().isPresent()) {
                var e2 = __firstInTrace(oe.getCauseThrowable().asNullable(), search);
                if (e2 != null) {
                    return e2;
                }
            }
        }
        for (var s : search) {
            if (s.isAssignableFrom(container.getClass())) {
                return container;
            }
        }
        return null;
    }

    /**
     * Returns the innermost instance (type matching) found in the error stack.
     */
    public static Object lastInTrace(Throwable container, @SuppressWarnings("rawtypes") Class... search) {
        return __lastInTrace(container, search);
    }

    public static int asFirstInt(long v) {
        return (int) (v >> 32);
    }

    public static long asLong(int i1, int i2) {
        // The mask keeps a negative i2 from sign-extending over the high word: asLong(1, -1) is
        // 0x00000001FFFFFFFF, and asFirstInt and asSecondInt give back 1 and -1.
        return (i2 & 0x0FFFFFFFFL) | ((long) i1) << 32;
    }

    public static int asSecondInt(long v) {
        return (int) (v & 0x0FFFFFFFFL);
    }

    public static int compare(int i1, int i2) {
        // Returns only -1, 0 or 1, with no subtraction that could overflow.
        return ((i1 < i2) ? -1 : ((i1 == i2) ? 0 : 1));
    }

    public static int compare(long i1, long i2) {
        return ((i1 < i2) ? -1 : ((i1 == i2) ? 0 : 1));
    }

    /**
     * The & 0xFF masks stop sign extension of each byte: 0x80 contributes 0x80, not 0xFFFFFF80. b1
     * is the most significant byte.
     */
    static int getInt(byte b1, byte b2, byte b3, byte b4) {
        return (b1 & 0xFF) << 24 |
            (b2 & 0xFF) << 16 |
            (b3 & 0xFF) << 8 |
            (b4 & 0xFF) << 0;
    }

    static long getLong(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, byte b8) {
        // Operand order does not matter since OR is commutative; b1 still lands in the top byte.
        // Each byte is widened to long before the shift, since int shifts of 32 or more would
        // wrap.
        return (long) (b2 & 0xFF) << 48 |
            (long) (b1 & 0xFF) << 56 |
            (long) (b3 & 0xFF) << 40 |
            (long) (b4 & 0xFF) << 32 |
            (long) (b5 & 0xFF) << 24 |
            (long) (b6 & 0xFF) << 16 |
            (long) (b7 & 0xFF) << 8 |
            (long) (b8 & 0xFF) << 0;
    }

    static short getShort(byte b1, byte b2) {
        // The cast keeps the low 16 bits, so bytes 0xFF, 0xFF give -1.
        return (short) ((b1 & 0xFF) << 8 |
            (b2 & 0xFF) << 0);
    }

    /**
     * An abstracted print facade that allows to supply any external
     * way of printing.
     */
    public interface PrintFacade {
        void print(String s, Object... args);

        void println(String s, Object... args);
    }

    /**
     * Fallback, called when no TypeMatcher matched.
     */
    public interface ElseMatcher<Res> {
        Res apply(Object e);
    }

    /**
     * See also is().
     */
    public interface TypeMatcher<Res> {
        /**
         * Returns the result for a match, and <code>null</code> only if type does NOT
         * match.
         */
        Res apply(Object e);
    }

    private static final class ConsolePrinter implements PrintFacade {
        @Override
        public void print(String s, Object... args) {
            System.out.print(Lang.format(s, args));
        }

        @Override
        public void println(String s, Object... args) {
            // Formats through print, then writes the platform line separator, which is read once
            // at class load.
            print(s, args);
            System.out.print(LINE_SEP);
        }

    }

    private static boolean OPTION_HASH_USE_THREAD_LOCAL = true;
    private static final ThreadLocal<DefaultHashCalculator> sHashProvider = new ThreadLocal<>();
    /**
     * Registered error mappings, applied by {@link #applyErrMapping(Err)}.
     */
    private static List<ErrMapping> sErrMappings = Collections.synchronizedList(new ArrayList<>());
    private static final String LINE_SEP = System.getProperty("line.separator");
    private static PrintFacade sPrintFace = new ConsolePrinter();
}
