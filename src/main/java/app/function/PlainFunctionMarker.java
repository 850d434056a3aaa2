package app.function;

import Y1.e_2;

/**
 * Declares no methods of its own; it only tags implementing types.
 */
public interface PlainFunctionMarker extends e_2 {

}
