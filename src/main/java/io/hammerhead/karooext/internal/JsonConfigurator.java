/*
 * Passed to the Json builder for EmitterKt's shared instance, where it applies the flags set in
 * setDefaultJsonFlags.
 */
package io.hammerhead.karooext.internal;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.serialization.json.JsonBuilder;

public final class JsonConfigurator implements Function1<JsonBuilder, Unit> {
  @Override
  public final Unit invoke(JsonBuilder builder) {
    return EmitterKt.configureDefaultJson(builder);
  }
}
