package com.valtavel.riad.asalehen;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads an asset track's length and closes it. Results: {Long length in bytes}. */
public class AssetLoadTask extends PlaylistLoadTask {

    public AssetLoadTask(PlaylistLoadListener listener) {
        super(listener);
    }

    @Override
    protected Object[] load(Object source) throws IOException {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        try {
            return new Object[] { afd.getLength() };
        } finally {
            afd.close();
        }
    }
}
