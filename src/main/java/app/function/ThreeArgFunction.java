package app.function;

import kotlin.Function;

/**
 * Callback taking three arguments and returning an untyped Object.
 */
public interface ThreeArgFunction extends Function<Object> {

  Object invoke(Object p0, Object p1, Object p2);
}
