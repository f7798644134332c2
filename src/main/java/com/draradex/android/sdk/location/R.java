package com.draradex.android.sdk.location;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int draradex = 2131231020;

        private drawable() {}
    }
}
