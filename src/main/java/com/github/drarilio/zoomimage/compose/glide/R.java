package com.github.drarilio.zoomimage.compose.glide;

public final class R {
    private R() {}
}
