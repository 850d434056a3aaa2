/*
 * Exposes the shared karoo-ext Json instance, read through EmitterKt on each access.
 */
package io.hammerhead.karooext.internal

import kotlinx.serialization.json.Json

val defaultJson: Json
    get() = EmitterKt.getDefaultJson()
