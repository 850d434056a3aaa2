package app.function;

import Y1.e_2;

/**
 * Declares no methods of its own; it only tags implementing types.
 */
public interface SuspendFunctionTwoMarker extends e_2 {

}
