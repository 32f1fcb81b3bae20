/*
 * Hands out distinct PendingIntent request codes from one counter that is shared across threads.
 */
package com.beltevo.musiclyricsbest.insurance;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so two PendingIntents for the
 * same action and component are not merged into one (which would keep the first one's extras).
 * The counter starts from the clock, so codes also differ from those of an earlier run whose
 * PendingIntents the system may still hold.
 */
public final class RequestCodes
{
    /**
     * The mask keeps the low 30 bits, so the counter starts between 0 and 1073741823 and about a
     * billion calls pass before the int overflows.
     */
    private static final AtomicInteger counter = new AtomicInteger((int)(System.currentTimeMillis() & 0x3fffffff));

    private RequestCodes()
    {
    }

    public static int next()
    {
        return counter.getAndIncrement();
    }
}
