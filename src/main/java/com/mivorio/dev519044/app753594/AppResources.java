package com.mivorio.dev519044.app753594;

/** Holds the app's resource arrays under the names the views read them by. */
final class AppResources {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
