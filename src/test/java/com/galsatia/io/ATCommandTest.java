/*
 * Checks ATCommand against the module it drives when built with false. Each test gets a fresh
 * instance with the Events collector as its listener and releases it afterwards. The tests cover
 * blocking sends, responses handed to a listener, unsolicited responses after a restart, data mode
 * from CONNECT to NO CARRIER, cancelling a dial, and the limit on open instances.
 */
package com.galsatia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ATCommand with the modem stand-in behind it.
 */
public class ATCommandTest {

    private ATCommand m_At;
    /**
     * JUnit 4 builds a new test object for each test, so events never carry over from one test to
     * the next.
     */
    private final Events m_Events = new Events();

    @Before
    public void open() throws Exception {
        m_At = new ATCommand(false);
        m_At.addListener(m_Events);
    }

    @After
    public void release() throws Exception {
        m_At.release();
    }

    @Test
    public void blockingSendReturnsTheFinalResponse() throws Exception {
        // Responses come back whole, with their surrounding CRLFs, and error results such as ERROR
        // and +CME ERROR are returned as strings rather than thrown.
        assertEquals("\r\nOK\r\n", m_At.send("AT\r"));
        assertEquals("\r\n+CSQ: 20,99\r\n\r\nOK\r\n", m_At.send("AT+CSQ\r"));
        assertEquals("\r\nERROR\r\n", m_At.send("AT+NONE\r"));
        assertTrue(m_At.send("AT^SCFG=\"none\",\"1\"\r").startsWith("\r\n+CME ERROR: "));
        // two lines: a second data event follows the final response before send returns
        for (int i = 0; i < 5; i++) {
            // Sent five times so that a send which returns after the first OK, before the second
            // arrives, is likely to be caught.
            assertEquals("\r\nOK\r\n\r\nOK\r\n", m_At.send("AT\rAT\r"));
        }
        try {
            // An empty command is refused with IllegalArgumentException.
            m_At.send("");
            fail("empty command sent");
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void sendHandsTheResponseToTheListener() throws Exception {
        // The two-argument send returns at once, and the response reaches the listener, where
        // Events prefixes it with "response ".
        m_At.send("AT+CREG?\r", m_Events);
        assertEquals("response \r\n+CREG: 0,1\r\n\r\nOK\r\n", m_Events.await("response"));
    }

    @Test
    public void restartReachesListenersAsUnsolicitedResponse() throws Exception {
        // A restart is answered OK first, and ^SYSSTART then reaches the listeners as an
        // unsolicited response.
        assertEquals("\r\nOK\r\n", m_At.send("AT+CFUN=1,1\r"));
        assertEquals("urc \r\n^SYSSTART\r\n", m_Events.await("urc"));
    }

    @Test
    public void dataModeFromConnectToBreak() throws Exception {
        // After CONNECT the instance is in data mode: CONN and DCD are reported true, and a
        // command send throws IllegalStateException.
        assertEquals("\r\nCONNECT 9600\r\n", m_At.send("ATD123\r"));
        m_Events.await("conn true");
        m_Events.await("dcd true");
        assertTrue(m_At.getCONN());
        try {
            m_At.send("AT\r");
            fail("command sent in data mode");
        } catch (IllegalStateException e) {
        }

        OutputStream out = m_At.getDataOutputStream();
        InputStream in = m_At.getDataInputStream();
        // The 0xff byte checks that data passes unchanged above 127; the loop keeps reading
        // because read may return fewer bytes than asked.
        out.write(new byte[] { 'p', 'i', 'n', 'g', (byte) 0xff });
        byte[] echo = new byte[5];
        int n = 0;
        while (n < echo.length) {
            n += in.read(echo, n, echo.length - n);
        }
        assertEquals("ping", new String(echo, 0, 4, "US-ASCII"));
        assertEquals(0xff, echo[4] & 0xff);

        // breakConnection returns the module's NO CARRIER and leaves data mode, after which
        // commands work again.
        assertEquals("\r\nNO CARRIER\r\n", m_At.breakConnection());
        m_Events.await("conn false");
        assertFalse(m_At.getCONN());
        assertEquals("\r\nOK\r\n", m_At.send("AT\r"));
    }

    /**
     * Each round releases right after dropping DTR; the timeout fails the test if release hangs,
     * and releasing keeps the loop within the instance limit.
     */
    @Test(timeout = 20000)
    public void releaseRightAfterDtrDropsTheConnection() throws Exception {
        for (int i = 0; i < 10; i++) {
            ATCommand at = new ATCommand(false);
            assertEquals("\r\nCONNECT 9600\r\n", at.send("ATD123\r"));
            at.setDTR(false);
            at.release();
        }
    }

    @Test
    public void cancelWhileDialingAborts() throws Exception {
        m_At.send("ATD123\r", m_Events);
        // Cancelling a pending dial answers it ABORTED; the sleep gives a late CONNECT time to
        // show before CONN is checked.
        m_At.cancelCommand();
        assertEquals("response \r\nABORTED\r\n", m_Events.await("response"));
        Thread.sleep(700);
        assertFalse(m_At.getCONN());
        assertEquals("\r\nOK\r\n", m_At.send("AT\r"));
    }

    @Test
    public void atMostThreeInstancesAndReleaseFreesOne() throws Exception {
        // With m_At from open() counted, second and third make three instances, so a fourth
        // constructor throws IllegalStateException.
        ATCommand second = new ATCommand(false);
        ATCommand third = new ATCommand(false);
        try {
            new ATCommand(false);
            fail("fourth instance opened");
        } catch (IllegalStateException e) {
        }
        // Releasing one instance frees a slot, and the new instance works.
        third.release();
        third = new ATCommand(false);
        assertEquals("\r\nOK\r\n", third.send("AT\r"));
        try {
            // A send on a released instance throws IllegalStateException.
            second.release();
            second.send("AT\r");
            fail("command sent on a released instance");
        } catch (IllegalStateException e) {
        }
        third.release();
    }
}
