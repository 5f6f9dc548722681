/*
 * Starts IMlet once for all tests, in MicroEmulator's Headless runner, on a module whose SYNC pin
 * is already set to std. Standard output is copied into s_Output, where the I2C connection prints
 * each bus frame, and the tests search that text for hex frames. Each serial port name maps to a
 * TCP port through a comm.<NAME> property: a cable thread bridges COM0 and COM1, and the test
 * itself answers on USB4. s_Output is never cleared, so counts build up across tests and
 * awaitBoard waits for a count, not a latest frame.
 */
package elvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galsatia.io.ATCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * IMlet in MicroEmulator on a configured module, with the serial ports on this machine's TCP
 * ports: this test is the computer on USB4 and the cable between COM0 and COM1. What the
 * controller board receives is read from the I2C stand-in's output.
 */
public class IMletTest {

    private static final ByteArrayOutputStream s_Output = new ByteArrayOutputStream();
    private static ATCommand s_Module;
    private static Socket s_Usb;
    /**
     * Volatile because the cable thread reads it while tests write it; when false, new COM0/COM1
     * connections are accepted but never bridged.
     */
    private static volatile boolean s_fCablePlugged = true;

    @BeforeClass
    public static void startOnConfiguredModule() throws Exception {
        final PrintStream console = System.out;
        // System.out is replaced before IMlet starts, because the I2C connection prints its frames
        // with System.out.println; autoflush keeps the console copy current.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                s_Output.write(b);
                console.write(b);
            }
        }, true));

        // A fresh settings file keeps settings saved by earlier runs out of this one.
        File nv = new File("target/configured.nv");
        nv.delete();
        System.setProperty("modem.nv", nv.getPath());
        s_Module = new ATCommand(false);
        assertEquals("\r\nOK\r\n", s_Module.send("AT^SCFG=\"Gpio/mode/SYNC\",\"std\"\r"));

        // Port 0 picks free ports, and their numbers go into comm.COM0 and comm.COM1 so that
        // IMlet's comm: connections reach these sockets.
        ServerSocket com0 = new ServerSocket(0);
        ServerSocket com1 = new ServerSocket(0);
        System.setProperty("comm.COM0", "" + com0.getLocalPort());
        System.setProperty("comm.COM1", "" + com1.getLocalPort());
        startCable(com0, com1);
        // The probe only reserves a free port number and then closes, so nothing listens on USB4
        // until the socket below is opened.
        ServerSocket probe = new ServerSocket(0);
        int usbPort = probe.getLocalPort();
        probe.close();
        System.setProperty("comm.USB4", "" + usbPort);

        // Headless.main does not return while the MIDlet runs, so it runs on a daemon thread that
        // cannot keep the JVM alive.
        Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "elvaza.IMlet" }));
        host.setDaemon(true);
        host.start();

        // USB4 is plugged in only now: IMlet retries until it opens
        Thread.sleep(3000);
        ServerSocket usb = new ServerSocket(usbPort);
        // Both timeouts are 10 seconds: setup fails if IMlet never connects, and reads in usb()
        // fail instead of blocking forever.
        usb.setSoTimeout(10000);
        s_Usb = usb.accept();
        s_Usb.setSoTimeout(10000);
    }

    @Test
    public void startConfiguresTheModuleAndOpensTheBus() throws Exception {
        String scfg = s_Module.send("AT^SCFG?\r");
        // The settings IMlet is expected to make at start are checked through the test's own
        // ATCommand.
        assertTrue(scfg, scfg.contains("\"Gpio/mode/ASC1\",\"std\""));
        assertTrue(scfg, scfg.contains("\"Serial/Interface/Allocation\",\"1\""));
        awaitBoard("at$java\r", 1, 5000);
    }

    @Test
    public void commandLinesFromUsbGoToTheBoardAndItsAnswerBack() throws Exception {
        // The board gives back the data last written to it, so each line comes back unchanged; the
        // long line is 201 characters: 8 of prefix, 192 x's and the CR.
        assertEquals("at$first\r", usb("at$first\r", '\r'));
        assertEquals("at$second=1\r", usb("at$second=1\r", '\r'));
        awaitBoard("at$second=1\r", 1, 1000);
        String longLine = "at$text=" + new String(new char[192]).replace('\0', 'x') + "\r";
        assertEquals(longLine, usb(longLine, '\r'));
    }

    @Test
    public void rs232AndRs422LoopbackTest() throws Exception {
        // With the cable unplugged, IMlet's RS232 and RS422 connections are accepted but no bytes
        // cross, so the loopback answers ERROR.
        assertEquals("$rs232tors422\rOK\r\n", usb("at$rs232tors422\r", '\n'));
        assertEquals("$rs422tors232\rOK\r\n", usb("at$rs422tors232\r", '\n'));
        s_fCablePlugged = false;
        assertEquals("$rs232tors422\rERROR\r\n", usb("at$rs232tors422\r", '\n'));
        s_fCablePlugged = true;
    }

    @Test
    public void keepaliveAfter40SecondsWithoutTraffic() throws Exception {
        // Counts the keepalive frames seen so far and waits up to 60 seconds for one more.
        int before = count(hex("at$java\r"));
        awaitBoard("at$java\r", before + 1, 60000);
    }

    @Test
    public void signalAndSimChangesReachTheBoard() throws Exception {
        awaitBoard("at$gsm3g=1,20\r", 1, 10000);
        awaitBoard("at$simok=1,1\r", 1, 10000);
        // The test changes the module's signal and SIM answers through these properties and waits
        // for the matching frames on the bus.
        System.setProperty("modem.csq", "99");
        awaitBoard("at$gsm3g=0,99\r", 1, 10000);
        System.setProperty("modem.sim", "0");
        awaitBoard("at$simok=0,1\r", 1, 10000);
    }

    private static String usb(String line, char end) throws Exception {
        // IMlet drops what came before it started reading a line
        Thread.sleep(500);
        s_Usb.getOutputStream().write(line.getBytes("US-ASCII"));
        InputStream in = s_Usb.getInputStream();
        StringBuffer answer = new StringBuffer();
        int c;
        // Reads one byte at a time up to and including the end character, or until the stream
        // ends.
        while ((c = in.read()) >= 0) {
            answer.append((char) c);
            if (c == end) {
                break;
            }
        }
        return answer.toString();
    }

    private static void startCable(final ServerSocket com0, final ServerSocket com1) {
        Thread cable = new Thread(() -> {
            try {
                while (true) {
                    // Accepts come in pairs, COM0 first and then COM1, and each pair is bridged
                    // with one pump per direction.
                    Socket a = com0.accept();
                    Socket b = com1.accept();
                    if (s_fCablePlugged) {
                        pump(a, b);
                        pump(b, a);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        cable.setDaemon(true);
        cable.start();
    }

    private static void pump(final Socket from, final Socket to) {
        Thread pump = new Thread(() -> {
            try {
                InputStream in = from.getInputStream();
                int c;
                // Copies byte by byte until the source ends; an exception ends the pump when
                // either side closes.
                while ((c = in.read()) >= 0) {
                    to.getOutputStream().write(c);
                }
            } catch (Exception e) {
                // the other end closed
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    // waits until the board has received the data the given number of times
    private static void awaitBoard(String data, int times, long timeout) throws Exception {
        String frame = hex(data);
        long end = System.currentTimeMillis() + timeout;
        // Polls every 100 ms and fails only once the timeout has passed without enough matches.
        while (count(frame) < times) {
            if (System.currentTimeMillis() > end) {
                fail("the board did not receive " + data + " " + times + " time(s)");
            }
            Thread.sleep(100);
        }
    }

    private static int count(String frame) {
        String output = s_Output.toString();
        int n = 0;
        // The search restarts one character past each match, so overlapping occurrences are also
        // counted.
        for (int i = output.indexOf(frame); i >= 0; i = output.indexOf(frame, i + 1)) {
            n++;
        }
        return n;
    }

    // a write frame's address and data, as IMlet puts them on the bus
    private static String hex(String data) {
        // For example, hex("at") gives "A2" + "61" + "74" + ">" = "A26174>"; the frame's id
        // character comes before the address, so any id matches.
        StringBuffer hex = new StringBuffer("A2");
        for (int i = 0; i < data.length(); i++) {
            hex.append(String.format("%02X", (int) data.charAt(i)));
        }
        return hex.append('>').toString();
    }
}
