package com.zalretix.nativeapp;

/**
 * Placeholder wordmark art in the 553 x 84 box that BrandWordmarkView scales: one solid shape in
 * ink and one in the accent colour.
 */
final class BrandWordmarkPaths {
    private BrandWordmarkPaths() {}

    static final float[][] INK = {
            {0, 12, 440, 12, 440, 72, 0, 72},
    };

    static final float[][] ACCENT = {
            {456, 12, 553, 12, 553, 72, 456, 72},
    };
}
