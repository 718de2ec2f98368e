package com.zenbetro.jibrilwahab;

/**
 * Attribute sets that several views share.
 */
final class Styles {
    private Styles() {
    }

    static final class Styleable {
        private Styleable() {
        }

        /** Read by the three ScrimInsets layouts; index 0 is the scrim drawn over the insets. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
