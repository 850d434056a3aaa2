package app.function;

import kotlin.Function;

/**
 * Callback taking no arguments and returning an untyped Object.
 */
public interface NoArgFunction extends Function<Object>  {

  Object invoke();
}
