package app.function;

import kotlin.Function;

/**
 * Callback taking four arguments and returning an untyped Object.
 */
public interface FourArgFunction extends Function<Object> {

  Object invoke(Object p0, Object p1, Object p2, Object p3);
}
