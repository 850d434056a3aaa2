package io.hammerhead.karooext.internal;

import io.hammerhead.karooext.aidl.IKarooSystem;

import x1.b_2;

public abstract class KarooSystemListener {

  private final String id;

  public KarooSystemListener(String id) {
    b_2.Q0(id, "id");

    this.id = id;
  }

  public final String getId() {
    return this.id;
  }

  /**
   * Subclasses attach to the system here; unregister should undo it for the same system.
   */
  public abstract void register(IKarooSystem system);

  public abstract void unregister(IKarooSystem system);
}
