package io.hammerhead.karooext.internal;

import F2.h_2;

import app.function.OneArgFunction;

public final class JsonConfigurator implements OneArgFunction  {
  @Override
  public final Object invoke(Object param) {
    // Casts the argument to the builder type and delegates to EmitterKt.
    return EmitterKt.configureDefaultJson((h_2)param);
  }
}
