package com.privara.serverapi;

public final class R {
    private R() {
    }
}
