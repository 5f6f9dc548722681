/*
 * Stand-in for the module's serial ports in MicroEmulator ("comm:" URLs): USB4, COM0 (RS232)
 * and COM1 (RS422). "comm:<NAME>;..." connects over TCP to this machine's loopback address,
 * at the port given by the system property comm.<NAME>; whatever listens there is what is
 * plugged into that port. The streams are the socket's.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, CommConnection {

    private Socket m_Socket;
    private int m_iBaudRate = 115200;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String port = name.substring(name.indexOf(':') + 1);
        if (port.indexOf(';') >= 0) {
            port = port.substring(0, port.indexOf(';'));
        }
        String tcpPort = System.getProperty("comm." + port);
        if (tcpPort == null) {
            throw new IOException("no TCP port set for " + port + " (system property comm." + port + ")");
        }
        Connection connection = new Connection();
        connection.m_Socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(tcpPort));
        return connection;
    }

    public InputStream openInputStream() throws IOException {
        return m_Socket.getInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return m_Socket.getOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public int getBaudRate() {
        return m_iBaudRate;
    }

    public int setBaudRate(int baudrate) {
        int old = m_iBaudRate;
        m_iBaudRate = baudrate;
        return old;
    }

    public void close() throws IOException {
        m_Socket.close();
    }
}
