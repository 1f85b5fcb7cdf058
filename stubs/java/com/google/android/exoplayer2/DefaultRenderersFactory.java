// Stand-in for ExoPlayer 2.8 (exoplayer-core): com.google.android.exoplayer2.DefaultRenderersFactory.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {

    /**
     * The context is ignored here; the real factory keeps it to build renderers.
     */
    public DefaultRenderersFactory(Context context) {}
}
