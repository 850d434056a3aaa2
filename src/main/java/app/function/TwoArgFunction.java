package app.function;

import Y1.e_2;

/**
 * Callback taking two arguments and returning an untyped Object.
 */
public interface TwoArgFunction extends e_2 {

  Object invoke(Object p0, Object p1);
}
