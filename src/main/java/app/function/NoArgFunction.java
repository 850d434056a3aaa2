package app.function;

import Y1.e_2;

/**
 * Callback taking no arguments and returning an untyped Object.
 */
public interface NoArgFunction extends e_2  {

  Object invoke();
}
