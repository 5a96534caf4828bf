// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): makes the extractors a media source
// tries.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {

    Extractor[] createExtractors();
}
