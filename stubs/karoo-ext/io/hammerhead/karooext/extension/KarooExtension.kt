// Stand-in for karoo-ext's KarooExtension (the library is not served by any registry here): the Service
// that the Karoo system starts, with the data types it offers.
package io.hammerhead.karooext.extension

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class KarooExtension(val extensionId: String, val version: String) : Service() {
    open val types: List<DataTypeImpl> = emptyList()

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @JvmStatic
        fun runAction(extension: KarooExtension): Any {
            extension.stopSelf()
            return Unit
        }
    }
}
