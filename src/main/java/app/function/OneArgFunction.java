package app.function;

import kotlin.jvm.functions.Function1;

/**
 * Callback taking one argument and returning an untyped Object.
 */
public interface OneArgFunction extends Function1  {

  Object invoke(Object obj);
}
