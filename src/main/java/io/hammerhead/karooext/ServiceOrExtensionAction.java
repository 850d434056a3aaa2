package io.hammerhead.karooext;

import io.hammerhead.karooext.extension.KarooExtension;

import kotlin.jvm.functions.Function0;

/**
 * Runs an action on a {@link KarooSystemService} (kind 0) or a {@link KarooExtension}
 * (any other kind).
 */
public final class ServiceOrExtensionAction implements Function0<Object> {

  public final Object target;
  public final int kind;

  public ServiceOrExtensionAction(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final Object invoke() {
    // Any kind other than 0 casts target to KarooExtension, so a mismatched target throws
    // ClassCastException.
    switch(kind) {
      case 0:
        return KarooSystemService.runAction((KarooSystemService)this.target);
      default:
        return KarooExtension.runAction((KarooExtension)this.target);
    }
  }
}
