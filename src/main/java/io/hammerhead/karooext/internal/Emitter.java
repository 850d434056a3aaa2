package io.hammerhead.karooext.internal;

import android.os.RemoteException;

import io.hammerhead.karooext.aidl.IHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Simple callback pattern for emitting values from an extension to the Karoo.
 */
public interface Emitter<T> {

  /**
   * Lets callers reach create through the interface name, like a static factory.
   */
  final Emitter.Companion Companion = Emitter.Companion.INSTANCE;

  /**
   * Emit [value].
   */
  void onNext(T value);

  /**
   * Called when there are no more values to emit.
   */
  void onComplete() throws RemoteException;


  /**
   * Called when an error occurs while processing.
   */
  void onError(Throwable t) throws RemoteException;

  /**
   * Configure cancellation handling.
   */
  void setCancellable(Function0<Unit> cancellable);

  /**
   * Triggers cancellation handlers.
   */
  void cancel();

  public static final class Companion {
    /**
     * The only instance; the private constructor keeps others from being made.
     */
    static final Emitter.Companion INSTANCE = new Emitter.Companion();

    private Companion() {
    }

    /**
     * Both packageName and handler must be given; neither is optional.
     */
    public final <T> Emitter<T> create(String packageName, IHandler handler) {
      Intrinsics.checkNotNullParameter(packageName, "packageName");
      Intrinsics.checkNotNullParameter(handler, "handler");
      return new CreatedEmitter<>(handler, packageName);
    }
  }
}
