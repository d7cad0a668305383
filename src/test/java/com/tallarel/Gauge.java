package com.tallarel;

import java.lang.reflect.Field;

/** Reads what the gauge holds to draw (its note, freq and cent fields are private to TunerView). */
final class Gauge {
    private Gauge() {}

    static Object shown(TunerView gauge, String field) throws ReflectiveOperationException {
        Field f = TunerView.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(gauge);
    }
}
