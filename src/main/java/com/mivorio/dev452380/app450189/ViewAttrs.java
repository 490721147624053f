package com.mivorio.dev452380.app450189;

/** The custom views' attribute sets, as declared in res/values/attrs.xml. */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
