package com.belvenex.onesignal;

public final class R {
    private R() {
    }
}
