package app.valderio.karoo.datatypes

import I.o_2
import I.t_2
import Q.d_2

/**
 * All five lambdas share one body; only the Int key passed to d_2 differs, and each is built once,
 * when this object initializes.
 */
object `ComposableSingletons$ValdeRioDataTypeKt` {
    // Each lambda only skips to the group end when the composer is skipping.
    internal val lambda_1: (o_2, Int) -> Any? = d_2(
        false, 412558244,
        { composer: o_2, changed: Int ->
            if ((changed and 0xB) == 0x2 && (composer as t_2).E()) {
                // Passes only with bit 0x2 set and bits 0x1 and 0x8 clear: changed 2 or 6 passes,
                // 3 or 10 fails; && short-circuits, so the cast and E() run only then.
                composer.S()
            }
        }
    )

    internal val lambda_2: (o_2, Int) -> Any? = d_2(
        false,-510937399,
        { composer: o_2, changed: Int ->
            if ((changed and 0xB) == 0x2 && (composer as t_2).E()) {
                composer.S()
            }
        }
    )

    internal val lambda_3: (o_2, Int) -> Any? = d_2(
        false,1585966200,
        { composer: o_2, changed: Int ->
            if ((changed and 0xB) == 0x2 && (composer as t_2).E()) {
                composer.S()
            }
        }
    )

    internal val lambda_4: (o_2, Int) -> Any? = d_2(
        false,-1236719305,
        { composer: o_2, changed: Int ->
            if ((changed and 0xB) == 0x2 && (composer as t_2).E()) {
                composer.S()
            }
        }
    )

    internal val lambda_5: (o_2, Int) -> Any? = d_2(
        false,1412004380,
        { composer: o_2, changed: Int ->
            if ((changed and 0xB) == 0x2 && (composer as t_2).E()) {
                composer.S()
            }
        }
    )

}
