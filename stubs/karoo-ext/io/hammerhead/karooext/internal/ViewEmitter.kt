// Stand-in for karoo-ext's ViewEmitter (the library is not served by any registry here): the project's
// Emitter for a view, plus updateView, which hands the RemoteViews to the Karoo system under "view".
package io.hammerhead.karooext.internal

import android.os.Bundle
import android.widget.RemoteViews
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.models.UpdateGraphicConfig

class ViewEmitter(packageName: String, private val handler: IHandler) :
    Emitter<UpdateGraphicConfig> by Emitter.Companion.INSTANCE.create(packageName, handler) {

    fun updateView(view: RemoteViews) {
        handler.onNext(Bundle().apply { putParcelable("view", view) })
    }
}
