/*
 * Base for an extension's data types: each instance keeps an extension string and a type id, which
 * combine into one data type id, and offers the startView and startStream hooks that subclasses
 * override to supply data.
 */
package io.hammerhead.karooext.extension;

import android.content.Context;

import io.hammerhead.karooext.internal.Emitter;
import io.hammerhead.karooext.internal.ViewEmitter;
import io.hammerhead.karooext.models.DataType;
import io.hammerhead.karooext.models.StreamState;
import io.hammerhead.karooext.models.ViewConfig;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base class for implementing data types which supply data to the Karoo
 */
public abstract class DataTypeImpl {

    private final String extension;

    private final String typeId;

    public DataTypeImpl(String extension, String typeId) {
        Intrinsics.checkNotNullParameter(extension, "extension");
        Intrinsics.checkNotNullParameter(typeId, "typeId");
        this.extension = extension;
        this.typeId = typeId;
    }

    public final String getDataTypeId() {
        // Built from both strings by DataType's companion, so instances with the same pair share
        // an id.
        return DataType.Companion.dataTypeId(this.extension, this.typeId);
    }

    /**
     * The default only rejects null arguments and emits nothing, and startStream behaves the same
     * way, so a subclass must override whichever hook it supports.
     */
    public void startView(Context context, ViewConfig config, ViewEmitter emitter) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(emitter, "emitter");
    }

    public void startStream(Emitter<StreamState> emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
    }

    public final String getExtension() {
        return this.extension;
    }


    public final String getTypeId() {
        return this.typeId;
    }
}
