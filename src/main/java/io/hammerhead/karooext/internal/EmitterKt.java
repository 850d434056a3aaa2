package io.hammerhead.karooext.internal;

import F2.c_2;
import F2.h_2;

import H2.a_2;

import Y1.A_2;

import android.os.Bundle;

import x1.b_2;

public final class EmitterKt {

  /**
   * Built once when the class loads and shared by every caller of getDefaultJson.
   */
  private static final c_2 DefaultJson = b_2.X(new JsonConfigurator());

  private static final A_2 DefaultJson$lambda$0(h_2 $this$Json) {
    b_2.Q0($this$Json, "$this$Json");
    $this$Json.a = true;
    $this$Json.b = false;
    $this$Json.c = true;
    return A_2.a;
  }

  /**
   * Public entry used by JsonConfigurator; it sets the three builder flags to true, false, true.
   */
  public static A_2 configureDefaultJson(h_2 builder) {
    return DefaultJson$lambda$0(builder);
  }

  public static final <T> Bundle bundleWithSerializable(T value, String packageName) {
    b_2.Q0(packageName, "packageName");
    new Bundle();
    a_2 jsonComponent = getDefaultJson().b;
    b_2.m3();
    throw null;
  }

  public static final c_2 getDefaultJson() {
    return DefaultJson;
  }

  public static void getDefaultJson$annotations() {
  }
}
