package app.function;

import kotlin.Function;

/**
 * Callback taking two arguments and returning an untyped Object.
 */
public interface TwoArgFunction extends Function<Object> {

  Object invoke(Object p0, Object p1);
}
