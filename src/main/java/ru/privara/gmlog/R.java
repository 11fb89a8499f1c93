package ru.privara.gmlog;

public final class R {

    private R() {
    }

}
