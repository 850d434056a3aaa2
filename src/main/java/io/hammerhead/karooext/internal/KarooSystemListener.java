/*
 * Base for listeners that carry a fixed, non-null id and attach to or detach from an IKarooSystem
 * through the register and unregister methods that subclasses implement.
 */
package io.hammerhead.karooext.internal;

import io.hammerhead.karooext.aidl.IKarooSystem;

import kotlin.jvm.internal.Intrinsics;

public abstract class KarooSystemListener {

  private final String id;

  public KarooSystemListener(String id) {
    Intrinsics.checkNotNullParameter(id, "id");

    this.id = id;
  }

  public final String getId() {
    return this.id;
  }

  public abstract void register(IKarooSystem system);

  public abstract void unregister(IKarooSystem system);
}
