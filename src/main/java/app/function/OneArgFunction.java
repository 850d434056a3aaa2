package app.function;

import Y1.e_2;

/**
 * Callback taking one argument and returning an untyped Object.
 */
public interface OneArgFunction extends e_2  {

  Object invoke(Object obj);
}
