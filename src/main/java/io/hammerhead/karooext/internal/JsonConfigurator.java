package io.hammerhead.karooext.internal;

import kotlinx.serialization.json.JsonBuilder;

import app.function.OneArgFunction;

public final class JsonConfigurator implements OneArgFunction  {
  @Override
  public final Object invoke(Object param) {
    // Casts the argument to the builder type and delegates to EmitterKt.
    return EmitterKt.configureDefaultJson((JsonBuilder)param);
  }
}
