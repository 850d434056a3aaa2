/*
 * Emitter made by Emitter.Companion.create that forwards each event over an IHandler: values go
 * out as a Bundle of JSON plus the package name, errors go out as just their message, and cancel
 * runs whatever callback was set last.
 */
package io.hammerhead.karooext.internal;

import android.os.Bundle;
import android.os.RemoteException;

import io.hammerhead.karooext.aidl.IHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CreatedEmitter<T> implements Emitter<T> {

  private Function0<Unit> cancellable;
  final IHandler handler;
  final String packageName;

  public CreatedEmitter(IHandler handler, String packageName) {
    this.handler = handler;
    this.packageName = packageName;
  }

  @Override
  public void onNext(T value) {
    this.handler.onNext(EmitterKt.bundleWithSerializable(value, packageName));
  }

  @Override
  public void onComplete() throws RemoteException {
    this.handler.onComplete();
  }

  @Override
  public void onError(Throwable throwable) throws RemoteException {
    Intrinsics.checkNotNullParameter(throwable, "t");

    handler.onError(throwable.getMessage());
  }

  @Override
  public void setCancellable(Function0<Unit> cancellable) {
    Intrinsics.checkNotNullParameter(cancellable, "cancellable");
    this.cancellable = cancellable;
  }

  @Override
  public void cancel() {
    // Read into a local once so the null check and the call use the same reference; until
    // setCancellable is called, cancel does nothing.
    Function0<Unit> cancellable = this.cancellable;
    if (cancellable != null) {
      cancellable.invoke();
    }
  }

}
