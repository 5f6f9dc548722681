/*
 * Stand-in for the module's I2C bus in MicroEmulator ("i2c:" URLs), with the robot's
 * controller board on it at A2 (write) and A3 (read). Frames are those IMlet writes:
 * a write "<" id address data ">" is answered "{" id "+}", or "{" id "-}" when no device
 * has the address; a read "<" id address length ">" is answered "{" id "+" data "}".
 * Address (2), length (4) and data are hex. The board keeps the data last written to it
 * and a read gives it back, padded with 00 bytes to the length asked.
 * Each frame and its answer is printed on standard output.
 */
package org.microemu.cldc.i2c;

import com.galsatia.io.I2cBusConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, I2cBusConnection {

    private static final String WRITE_ADDRESS = "A2";
    private static final String READ_ADDRESS = "A3";

    // the board's memory, in hex
    private static String s_strBoardData = "";

    private final StringBuffer m_Frame = new StringBuffer();
    private final StringBuffer m_Answer = new StringBuffer();

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public InputStream openInputStream() throws IOException {
        return new InputStream() {
            public int read() {
                synchronized (m_Answer) {
                    if (m_Answer.length() == 0) {
                        return -1;
                    }
                    char c = m_Answer.charAt(0);
                    m_Answer.deleteCharAt(0);
                    return c;
                }
            }

            public int available() {
                synchronized (m_Answer) {
                    return m_Answer.length();
                }
            }
        };
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return new OutputStream() {
            public void write(int b) {
                if (b == '<') {
                    m_Frame.setLength(0);
                }
                m_Frame.append((char) b);
                if (b == '>') {
                    Transfer(m_Frame.toString());
                }
            }
        };
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() throws IOException {
    }

    private void Transfer(String frame) {
        char id = frame.charAt(1);
        String address = frame.substring(2, 4);
        String data = frame.substring(4, frame.length() - 1);
        String answer;
        if (address.equalsIgnoreCase(WRITE_ADDRESS)) {
            s_strBoardData = data;
            answer = "{" + id + "+}";
        } else if (address.equalsIgnoreCase(READ_ADDRESS)) {
            int length = 2 * Integer.parseInt(data, 16);
            StringBuffer read = new StringBuffer(s_strBoardData.substring(0, Math.min(length, s_strBoardData.length())));
            while (read.length() < length) {
                read.append("00");
            }
            answer = "{" + id + "+" + read + "}";
        } else {
            answer = "{" + id + "-}";
        }
        System.out.println("i2c: " + frame + " " + answer);
        synchronized (m_Answer) {
            m_Answer.append(answer);
        }
    }
}
