/*
 * Stand-in for the cellular module's native AT command interface (a device), so that
 * ATCommand runs off the module. It answers command lines as a modem does, keeps the
 * AT^SCFG settings in a file (system property modem.nv, default target/modem.nv) and
 * reads the radio side from system properties: modem.csq, modem.sim, modem.creg.
 */
package com.galsatia.internal;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * Answers a small fixed set of AT command lines from memory, so port handles index a three-slot
 * table, replies go into per-port buffers and event codes wake waiters on the shared lock. Unlike
 * a real module's AT interface, it never talks to a radio: signal, SIM and registration come from
 * system properties, and settings persist to a local file.
 */
public class ATCommandHelper {

    private static final int MAX_INSTANCES = 3;
    private static final int DSR = 0x0010;
    private static final int DCD = 0x0040;
    private static final int CSD = 0x4000;
    private static final byte ESC = 27;

    private static final String[] NAMES = { "Gpio/mode/ASC1", "Gpio/mode/SYNC", "Serial/Interface/Allocation" };
    private static final String[] VALUES = { "gpio", "gpio", "0" };
    private static final String NV_FILE = System.getProperty("modem.nv", "target/modem.nv");

    private static final Instance[] INSTANCES = new Instance[MAX_INSTANCES];
    private static final Object LOCK = new Object();

    private static class Instance {
        private final Vector<Integer> m_Events = new Vector<Integer>();
        private final StringBuffer m_Rx = new StringBuffer();
        private final StringBuffer m_Urc = new StringBuffer();
        private final StringBuffer m_Line = new StringBuffer();
        private boolean m_fDialing = false;
        private boolean m_fData = false;
    }

    static {
        Properties nv = new Properties();
        try (FileInputStream in = new FileInputStream(NV_FILE)) {
            nv.load(in);
        } catch (IOException e) {
            // no settings saved yet: factory values
        }
        for (int i = 0; i < NAMES.length; i++) {
            VALUES[i] = nv.getProperty(NAMES[i], VALUES[i]);
        }
    }

    public static int nativeOpenATCommand(boolean blocking) {
        synchronized (LOCK) {
            for (int i = 0; i < MAX_INSTANCES; i++) {
                if (INSTANCES[i] == null) {
                    INSTANCES[i] = new Instance();
                    Event(i, 2); // DSR on
                    return i;
                }
            }
            return -5;
        }
    }

    public static void nativeCloseATCommand(int port) {
        synchronized (LOCK) {
            INSTANCES[port] = null;
        }
    }

    public static int nativeWaitCom(int port) throws IOException {
        synchronized (LOCK) {
            Instance instance = INSTANCES[port];
            while (instance.m_Events.isEmpty()) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            return instance.m_Events.remove(0);
        }
    }

    public static void nativeNotifyCom(int port) {
        synchronized (LOCK) {
            Event(port, 4);
        }
    }

    public static void nativeSendBytes(int port, byte[] b, int off, int len) throws IOException {
        synchronized (LOCK) {
            Instance instance = INSTANCES[port];
            if (instance.m_fData) {
                // the far end echoes
                Answer(port, new String(b, off, len, "ISO-8859-1"));
                return;
            }
            for (int i = off; i < off + len; i++) {
                if (b[i] == ESC) {
                    instance.m_Line.setLength(0);
                    if (instance.m_fDialing) {
                        instance.m_fDialing = false;
                        Result(port, "ABORTED");
                    }
                } else if (b[i] == '\r') {
                    String line = instance.m_Line.toString().trim();
                    instance.m_Line.setLength(0);
                    if (line.length() > 0) {
                        Execute(port, line);
                    }
                } else {
                    instance.m_Line.append((char) b[i]);
                }
            }
        }
    }

    public static int nativeReadBytes(int port, byte[] b, int off, int len) throws IOException {
        synchronized (LOCK) {
            return Take(INSTANCES[port].m_Rx, b, off, len);
        }
    }

    public static int nativeReadUrc(int port, byte[] b, int off, int len) throws IOException {
        synchronized (LOCK) {
            return Take(INSTANCES[port].m_Urc, b, off, len);
        }
    }

    public static int nativeAvailableBytes(int port) {
        synchronized (LOCK) {
            return INSTANCES[port].m_Rx.length();
        }
    }

    public static int nativeReadV24(int port) {
        synchronized (LOCK) {
            return DSR | (INSTANCES[port].m_fData ? DCD : 0);
        }
    }

    public static int nativeReadOpt(int port) {
        synchronized (LOCK) {
            return INSTANCES[port].m_fData ? CSD : 0;
        }
    }

    public static void nativeSetDtrHW(int port, boolean active) throws IOException {
        if (!active) {
            nativeBreakData(port);
        }
    }

    public static boolean nativeGetCSDSupport(int port) {
        return true;
    }

    public static void nativeBreakData(int port) throws IOException {
        synchronized (LOCK) {
            if (INSTANCES[port].m_fData) {
                // the carrier drops, then the modem reports it
                INSTANCES[port].m_fData = false;
                Event(port, 2);
                Event(port, 3);
                Result(port, "NO CARRIER");
            }
        }
    }

    private static void Execute(final int port, String line) {
        String cmd = line.toUpperCase();
        if (cmd.equals("AT") || cmd.startsWith("AT^SLED=")) {
            Result(port, "OK");
        } else if (cmd.equals("AT^SCFG?")) {
            StringBuffer info = new StringBuffer();
            for (int i = 0; i < NAMES.length; i++) {
                info.append(i > 0 ? "\r\n" : "").append("^SCFG: \"").append(NAMES[i]).append("\",\"").append(VALUES[i]).append('"');
            }
            Info(port, info.toString());
        } else if (cmd.startsWith("AT^SCFG=")) {
            // AT^SCFG="<name>","<value>"
            String[] parts = line.substring(8).split("\"");
            String name = parts.length >= 4 ? parts[1] : "";
            int i = NAMES.length - 1;
            while (i >= 0 && !NAMES[i].equalsIgnoreCase(name)) {
                i--;
            }
            if (i < 0) {
                Result(port, "+CME ERROR: 21");
            } else {
                VALUES[i] = parts[3];
                Result(port, "OK");
            }
        } else if (cmd.equals("AT&W")) {
            Properties nv = new Properties();
            for (int i = 0; i < NAMES.length; i++) {
                nv.setProperty(NAMES[i], VALUES[i]);
            }
            try (FileOutputStream out = new FileOutputStream(NV_FILE)) {
                nv.store(out, "modem stand-in settings");
                Result(port, "OK");
            } catch (IOException e) {
                Result(port, "ERROR");
            }
        } else if (cmd.equals("AT+CFUN=1,1")) {
            Result(port, "OK");
            for (int i = 0; i < MAX_INSTANCES; i++) {
                if (INSTANCES[i] != null) {
                    INSTANCES[i].m_Urc.append("\r\n^SYSSTART\r\n");
                    Event(i, 7);
                    Event(i, 6);
                }
            }
        } else if (cmd.equals("AT+CSQ")) {
            // The bit error rate is always reported as 99 here, whereas a real modem reports a
            // measured value for the second field of +CSQ when it has one.
            Info(port, "+CSQ: " + Integer.getInteger("modem.csq", 20) + ",99");
        } else if (cmd.equals("AT+CPIN?")) {
            if (Integer.getInteger("modem.sim", 1) != 0) {
                Info(port, "+CPIN: READY");
            } else {
                Result(port, "+CME ERROR: 10");
            }
        } else if (cmd.equals("AT+CREG?")) {
            // The first field is fixed at 0 here, while on a real modem it reflects the
            // unsolicited-report mode last set with AT+CREG=<n>.
            Info(port, "+CREG: 0," + Integer.getInteger("modem.creg", 1));
        } else if (cmd.startsWith("ATD")) {
            // Any dial string connects after about 500 ms unless aborted with ESC, while a real
            // modem actually places the call and can answer BUSY, NO CARRIER or an error.
            Dial(port);
        } else {
            // A real modem accepts many more commands than this stub, which answers ERROR to
            // anything outside the few handled above.
            Result(port, "ERROR");
        }
    }

    private static void Dial(final int port) {
        final Instance instance = INSTANCES[port];
        instance.m_fDialing = true;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                synchronized (LOCK) {
                    if (instance.m_fDialing && INSTANCES[port] == instance) {
                        instance.m_fDialing = false;
                        instance.m_fData = true;
                        Result(port, "CONNECT 9600");
                        Event(port, 2);
                    }
                }
            }
        }.start();
    }

    // an information text, then OK
    private static void Info(int port, String info) {
        Result(port, info + "\r\n\r\nOK");
    }

    private static void Result(int port, String result) {
        Answer(port, "\r\n" + result + "\r\n");
    }

    private static void Answer(int port, String text) {
        INSTANCES[port].m_Rx.append(text);
        Event(port, 1);
    }

    private static void Event(int port, int event) {
        INSTANCES[port].m_Events.addElement(event);
        LOCK.notifyAll();
    }

    private static int Take(StringBuffer from, byte[] b, int off, int len) {
        int n = Math.min(len, from.length());
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) from.charAt(i);
        }
        from.delete(0, n);
        return n;
    }
}
