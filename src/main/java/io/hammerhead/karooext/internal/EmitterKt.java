/*
 * Holds the shared Json instance and turns emitted values into Bundles; the Json is built from
 * Json.Default, and JsonConfigurator applies the flags below while the class initializes.
 */
package io.hammerhead.karooext.internal;

import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonBuilder;
import kotlinx.serialization.json.JsonKt;
import kotlinx.serialization.modules.SerializersModule;

public final class EmitterKt {

  private static final Json DefaultJson = JsonKt.Json(Json.Default, new JsonConfigurator());

  private static final Unit setDefaultJsonFlags(JsonBuilder builder) {
    Intrinsics.checkNotNullParameter(builder, "builder");
    // Properties equal to their defaults are still written, null properties are left out, and keys
    // with no matching property are skipped when decoding.
    builder.setEncodeDefaults(true);
    builder.setExplicitNulls(false);
    builder.setIgnoreUnknownKeys(true);
    return Unit.INSTANCE;
  }

  public static Unit configureDefaultJson(JsonBuilder builder) {
    return setDefaultJsonFlags(builder);
  }

  public static final <T> Bundle bundleWithSerializable(T value, String packageName) {
    Intrinsics.checkNotNullParameter(packageName, "packageName");
    Bundle bundle = new Bundle();
    SerializersModule serializersModule = getDefaultJson().getSerializersModule();
    // The serializer is looked up from the value's runtime class, so the value's concrete type
    // must be serializable.
    bundle.putString("value", getDefaultJson().encodeToString(SerializersKt.serializer(serializersModule, value.getClass()), value));
    bundle.putString("package", packageName);
    return bundle;
  }

  public static final Json getDefaultJson() {
    return DefaultJson;
  }
}
