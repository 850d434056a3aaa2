package app.function;

import Y1.e_2;

/**
 * Callback taking three arguments and returning an untyped Object.
 */
public interface ThreeArgFunction extends e_2 {

  Object invoke(Object p0, Object p1, Object p2);
}
