package app.function;

import kotlin.Function;

/**
 * Declares no methods of its own; it only tags implementing types.
 */
public interface PlainFunctionMarker extends Function<Object> {

}
