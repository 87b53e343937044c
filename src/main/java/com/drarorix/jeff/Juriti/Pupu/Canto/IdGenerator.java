package com.drarorix.jeff.Juriti.Pupu.Canto;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Hands out unique ints, e.g. request codes of pending intents.
 */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    static int next() {
        return NEXT.getAndIncrement();
    }
}
