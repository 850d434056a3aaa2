package app.function;

import Y1.e_2;

/**
 * Callback taking four arguments and returning an untyped Object.
 */
public interface FourArgFunction extends e_2 {

  Object invoke(Object p0, Object p1, Object p2, Object p3);
}
