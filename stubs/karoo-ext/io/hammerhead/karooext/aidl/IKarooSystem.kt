// Stand-in for karoo-ext's IKarooSystem (the library is not served by any registry here): the Karoo
// system's side of the binding, as this project's listeners call it.
package io.hammerhead.karooext.aidl

import android.os.Bundle

interface IKarooSystem {
    fun addEventConsumer(id: String, params: Bundle, handler: IHandler)
    fun removeEventConsumer(id: String)
}
