package com.allefen.atifaslam;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no two pending intents of this process share. */
public final class UniqueIds {
    private static final AtomicInteger LAST = new AtomicInteger();

    private UniqueIds() {
    }

    /** 1, 2, 3, ... */
    public static int next() {
        return LAST.incrementAndGet();
    }
}
