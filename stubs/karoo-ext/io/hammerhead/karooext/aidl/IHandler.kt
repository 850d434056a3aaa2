// Stand-in for karoo-ext's IHandler (the library is not served by any registry here): the callback that
// the Karoo system calls with each event as a Bundle, written from this project's callers.
package io.hammerhead.karooext.aidl

import android.os.Bundle

interface IHandler {
    fun onNext(bundle: Bundle)
    fun onError(msg: String)
    fun onComplete()

    abstract class Stub : IHandler
}
