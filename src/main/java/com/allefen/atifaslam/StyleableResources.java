package com.allefen.atifaslam;

/**
 * Styleable arrays of the app's own views, as generated into R.
 */
public final class StyleableResources {
    private StyleableResources() {
    }

    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
