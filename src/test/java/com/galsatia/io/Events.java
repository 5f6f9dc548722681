package com.galsatia.io;

import static org.junit.Assert.fail;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Collects what ATCommand hands to its listeners, for the tests to wait on.
 */
public class Events implements ATCommandListener, ATCommandResponseListener {

    /**
     * Listeners add to this queue while await polls it with a timeout.
     */
    private final LinkedBlockingQueue<String> m_Events = new LinkedBlockingQueue<String>();

    public void ATResponse(String response) { m_Events.add("response " + response); }
    public void ATEvent(String urcResponse) { m_Events.add("urc " + urcResponse); }
    public void RINGChanged(boolean state) { m_Events.add("ring " + state); }
    public void DCDChanged(boolean state) { m_Events.add("dcd " + state); }
    public void DSRChanged(boolean state) { m_Events.add("dsr " + state); }
    public void CONNChanged(boolean state) { m_Events.add("conn " + state); }

    /** Waits for an event that starts with the given text, returning it. */
    public String await(String start) throws InterruptedException {
        // Ten seconds is the total wait, not a wait per event. Events that don't match are
        // dropped, so a later await cannot find them.
        long end = System.currentTimeMillis() + 10000;
        String event;
        while ((event = m_Events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (event.startsWith(start)) {
                return event;
            }
        }
        fail("no event " + start);
        // Never reached, because fail throws.
        return null;
    }
}
