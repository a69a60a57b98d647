package com.example.uniplugin_hmsscan;

public final class R {
    private R() {}
}
