package com.alratia.cctvsdk;

public final class R {
    private R() {
    }
}
