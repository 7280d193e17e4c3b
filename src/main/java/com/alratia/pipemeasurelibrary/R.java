package com.alratia.pipemeasurelibrary;

public final class R {
    private R() {
    }
}
