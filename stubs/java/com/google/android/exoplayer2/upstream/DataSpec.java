// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.upstream.DataSpec.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

/** A region of data: the URI, the start position and the length (C.LENGTH_UNSET for the rest). */
public final class DataSpec {

    public final Uri uri;
    public final long position;
    public final long length;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET, null);
    }

    /** The key (a cache key in the real library) is not used. */
    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        this.uri = uri;
        this.position = absoluteStreamPosition;
        this.length = length;
    }
}
