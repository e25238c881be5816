package com.mivorio.dev455392.app990339;

/**
 * Stand-in for the ad service's configuration, which is not rebuilt here: the places on a screen
 * where the service can show an ad.
 */
final class AdConfig {
    private AdConfig() {
    }

    enum Placement {
        /** Below a screen's content, in its contentAdLayout. */
        CONTENT
    }
}
