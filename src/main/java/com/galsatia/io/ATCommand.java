package com.galsatia.io;

import com.galsatia.internal.ATCommandHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import me.regexp.RE;

/**
 * ATCommand class provides access to the modem for applications running inside the terminal.
 * It allows sending AT commands to the modem and receiving their respective responses.
 * The class can be used in 2 ways:
 * Synchronously by sending AT command and waiting until response is received when send command is blocking till complete response is ready.
 * Asynchronously by sending AT command with ATCommandResponseListener attached to the send method and returning immediately.
 * When response is ready it will be passed to the ATCommandResponseListener.ATResponse method.
 * In asynchronous variants synchronization should be done by the application, e.g.: wait until response comes to the listener.
 * After object creation, ATCommandListener can be added to handle URC and modem control lines.
 * DATA mode access is provided using returned by getDataOutputStream and getDataInputStream methods streams.
 * A connection entered after a CONNECT response returns to the AT state after breakConnection, which optionally returns a response.
 */
public class ATCommand {

    /**
     * Callers take m_Sync first, so swait releases it while waiting and the event thread can enter
     * synchronized(m_Sync) to deliver the notify.
     */
    private class Sync {
        public synchronized void swait() throws InterruptedException {
            wait();
        }

        public synchronized void snotifyAll() {
            notifyAll();
        }
    }

    /**
     * Only the event thread and the public methods change m_State, and both do so while holding
     * m_Sync.
     */
    private class ATState {
        public static final int IDLE     = 0;
        public static final int RESPONSE = 1;
        public static final int URC      = 2;
        public static final int DATA     = 3;
        public static final int BREAK    = 4;
        public static final int CLOSING  = 5;
    }
    
    /**
     * The low byte mirrors the native V.24 lines and the high byte the option lines; each change
     * handler replaces only its own half.
     */
    private class V24State {
        public static final int CTS      = 0x0001;
        public static final int DSR      = 0x0010;
        public static final int DCD      = 0x0040;
        public static final int RI       = 0x0080;
        public static final int V24MASK  = 0x00ff;
        public static final int BREAK    = 0x0200; 
        public static final int CSD      = 0x4000;
        public static final int OPTMASK  = 0xff00;
    }


    private static final int BUFFER_SIZE          = 256;

    private static final int MAX_CMD_LEN          = 1024;
    private static final int MAX_RSP_LEN          = 1024;

    /**
     * Abort sequence sent by cancelCommand, and on response overflow when no response listener is
     * set.
     */
    private static final byte[] ABORT_COMMAND = { '\r', '\r', 27 };
    
    private static final String ENCODING = "US-ASCII";


    /**
     * Negative means no open port; release sets it back to -2.
     */
    private int                m_iPort                 = -2;
    private String             m_strResponse           = null;
    private Sync               m_Sync                  = new Sync();
    private ATCommandResponseListener m_ResponseListener = null;
    private int                m_State                 = ATState.IDLE;
    private int                m_V24State              = 0;
    private final ComEventThread        m_EventThread           = new ComEventThread();
    private final Listeners             m_Listeners             = new Listeners();
    private final Parser                m_Parser                = new Parser();
    private final OutputStreamDataConnection m_DataOut          = new OutputStreamDataConnection();
    private final InputStreamDataConnection  m_DataIn           = new InputStreamDataConnection();
    /**
     * Slot counters for OrderedThread, guarded by m_oSyncListeners.
     */
    private int                m_iRegisteredListeners = 0;
    private int                m_iExecutedListeners   = 0;
    private final Object               m_oSyncListeners       = new Object();

    
    /**
     * The slot is taken when the thread is constructed, so callbacks run in creation order however
     * the threads are scheduled; each waits until every earlier slot has finished.
     */
    private abstract class OrderedThread extends Thread {
        
        private int m_iExecuteSlot;
        public OrderedThread() {
            synchronized(m_oSyncListeners) {
                m_iExecuteSlot = m_iRegisteredListeners++;
            }
        }
       
        public abstract void OrderedRun();
        
        @Override
        public void run() {
            synchronized(m_oSyncListeners) {
                try {
                    while(m_iExecutedListeners != m_iExecuteSlot) {
                        m_oSyncListeners.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
            
            OrderedRun();

            synchronized(m_oSyncListeners) {
                // Passing the turn on lets the thread holding the next slot run.
                m_iExecutedListeners++;
                m_oSyncListeners.notifyAll();
            }
        };
    }
    
    private class ListenerThread extends OrderedThread {
        private ATCommandListener m_EventListener = null;
        private ATCommandResponseListener m_ResponseListener = null;
        private int                m_iEventType           = 0;
        private boolean			   m_fState				  = false;
        private String			   m_strUrcRsp			  = null;
    	public static final int RING   = 0;
        public static final int DSR    = 1;
        public static final int DCD    = 2;
        public static final int CONN   = 3;
        public static final int URC    = 4;

        public ListenerThread(ATCommandResponseListener listener, String s)  {
            super();
            m_ResponseListener = listener;
            m_strUrcRsp = s;
        }

	public ListenerThread(ATCommandListener listener, int eventType, boolean state, String strUrcRsp)  {
            super();
            m_EventListener = listener;
            m_iEventType   = eventType;
            m_fState = state;
            m_strUrcRsp = strUrcRsp;
	}

        /**
         * A response listener takes precedence; URC events with null or empty text are not
         * delivered.
         */
        public void OrderedRun() {
            if (m_ResponseListener != null) {
                m_ResponseListener.ATResponse(m_strUrcRsp);
            }
            else if (m_EventListener != null) {
                switch (m_iEventType) {
                case RING:
                    m_EventListener.RINGChanged(m_fState);
                    break;
                case DSR:
                    m_EventListener.DSRChanged(m_fState);
                    break;
                case DCD:
                    m_EventListener.DCDChanged(m_fState);
                    break;
                case CONN:
                    m_EventListener.CONNChanged(m_fState);
                    break;
                case URC:
                    if (m_strUrcRsp != null && m_strUrcRsp.length() > 0)
                        m_EventListener.ATEvent(m_strUrcRsp);
                    break;
                }
            }
	}
    }

    private class Listeners {
	/**
	 * Keyed by the listener itself, so adding the same listener twice registers it once.
	 */
	private Hashtable m_listenerTable = null;
    
        public Listeners() {
            m_listenerTable = new Hashtable(10);
	}
        synchronized public void addListener(ATCommandListener listener) {
            m_listenerTable.put(listener,listener);
        }
        synchronized public void removeListener(ATCommandListener listener) {
            m_listenerTable.remove(listener);
        }
        synchronized public void clear() {
	        m_listenerTable.clear();
	    }
        /**
         * One new thread per listener per event; OrderedThread keeps delivery in event order.
         */
        synchronized public void callListeners(int iEventType, boolean fState, String strUrcRsp) {

            for (Enumeration e = m_listenerTable.elements() ; e.hasMoreElements() ;) {
                new ListenerThread((ATCommandListener)e.nextElement(), iEventType, fState, strUrcRsp).start();
            }
        }
    }

    private class ComEventThread extends Thread {
        
        /**
         * The constructor holds this monitor while calling start, so this block runs only once the
         * constructor is waiting and the notify cannot be lost.
         */
        public void run() {
            setPriority(Thread.MAX_PRIORITY);
    
            synchronized(this) {
                notifyAll();
            }
            while(true) {
                try {
                    int event = ATCommandHelper.nativeWaitCom(m_iPort);
                    // The whole event is handled under m_Sync so state changes stay atomic against
                    // the public methods.
                    synchronized(m_Sync) {
                        switch(event) {
                            case 1: // data available
                                HandleData();
                                break;
                            case 2: // V.24 line change
                                V24Changed(ATCommandHelper.nativeReadV24(m_iPort));
                                break;
                            case 3: // option line change
                                OptChanged(ATCommandHelper.nativeReadOpt(m_iPort));
                                break;
                            case 5:
                                ReadResponse();
                                m_State= ATState.URC;
                                break;
                            case 6: // pending data handed to listeners as URC
                                m_Listeners.callListeners(ListenerThread.URC, false, m_Parser.Reset());
                                m_State    = ATState.IDLE;
                                break;
                            case 7: // URC data available
                                m_State = ATState.URC;
                                m_Parser.ReadUrc();
                                break;
                            // release sets CLOSING and then notifies the port; this is the only
                            // exit from the loop, and it wakes release's wait.
                            case 4: // port notified, thread ends when closing
                                switch (m_State) {
                                    case ATState.CLOSING:
                                        m_Sync.snotifyAll();
                                        return;
                                }
                                break;
                        }
                    }
                } catch (java.io.IOException e) {
                    // Read errors are printed and the loop keeps waiting.
                    System.out.println(e);
                }
            }
        }

        /**
         * In URC state, the pending unsolicited text goes to the listeners before the new data is
         * parsed as a response. In DATA state, a blocked stream reader is woken.
         */
        private void HandleData() {
            switch(m_State) {
                case ATState.IDLE:
                case ATState.RESPONSE:
                case ATState.BREAK:
                    ReadResponse();
                    break;
                case ATState.URC:
                    m_Parser.ReadUrc();
                    m_Listeners.callListeners(ListenerThread.URC, false, m_Parser.Reset());
                    m_State = ATState.IDLE;
                    ReadResponse();
                    break;
                case ATState.DATA:
                    m_Sync.snotifyAll();
                    break;
            }
        }

        /**
         * On a final response, blocked send, cancelCommand or breakConnection calls are woken and
         * the response listener is used once.
         */
        private void ReadResponse() {
            String strResponse = m_Parser.ReadResponse();
            if(strResponse != null) {
                m_strResponse = strResponse;
                m_Sync.snotifyAll();
                if(m_ResponseListener != null) {
                    new ListenerThread(m_ResponseListener, m_strResponse).start();
                    m_ResponseListener = null;
                }
                // A CONNECT switches to data mode; CSD is set here only, because OptChanged clears
                // a rising CSD.
                if (m_Parser.wasConnect()) {
                    m_State = ATState.DATA;
                    m_V24State |= V24State.CSD;
                    ATCommandHelper.nativeNotifyCom(m_iPort);
                    m_Listeners.callListeners(ListenerThread.CONN, true, null);
                }
            } else {
                // With no final response after more than 1024 characters, the buffered text goes
                // to the listener and is cleared. Without a listener, the abort sequence is sent
                // and the text stays buffered.
                if(m_Parser.length() > MAX_RSP_LEN) {
                    if(m_ResponseListener != null) {
                        new ListenerThread(m_ResponseListener, m_Parser.Reset()).start();
                    } else {
                        AbortCommand();
                    }
                }
            }
        }

        /**
         * A separate event is sent for each of DSR, DCD and RI whose bit differs from the stored
         * state.
         */
        private void V24Changed(int newState) {
            int oldState = m_V24State;
            m_V24State = (m_V24State & ~V24State.V24MASK) | (newState & V24State.V24MASK);
            if ((oldState & V24State.DSR) != (newState & V24State.DSR))
            {
                 m_Listeners.callListeners(ListenerThread.DSR, (newState & V24State.DSR) != 0, null);
            }
            if ((oldState & V24State.DCD) != (newState & V24State.DCD))
            {
                m_Listeners.callListeners(ListenerThread.DCD, (newState & V24State.DCD) != 0, null);
            }
            if ((oldState & V24State.RI) != (newState & V24State.RI))
            {
                m_Listeners.callListeners(ListenerThread.RING, (newState & V24State.RI) != 0, null);
            }
        }

        /**
         * When CSD drops, the connection has ended. Outside BREAK and CLOSING this goes back to
         * the idle state, drops buffered text and wakes waiters. In BREAK, the response read wakes
         * breakConnection instead.
         */
        private void OptChanged(int newState) {
            int oldState = m_V24State;
            m_V24State = (m_V24State & ~V24State.OPTMASK) | (newState & V24State.OPTMASK);

            if ((oldState & V24State.CSD) != (newState & V24State.CSD))
            {
                if (((newState & V24State.CSD) != 0))
                {
                	m_V24State = (m_V24State & ~V24State.CSD);
                }
                else
                {
                    if (m_State!= ATState.BREAK && m_State!= ATState.CLOSING)
                    {
                        m_State = ATState.IDLE;
                        m_Parser.Reset();
                        m_Sync.snotifyAll();
                    }
                	m_Listeners.callListeners(ListenerThread.CONN, false, null);
                }
            } 

        }
    }

    private class Parser {
        private StringBuffer m_strCurrent = new StringBuffer(BUFFER_SIZE);
        private byte[] m_Data = new byte[BUFFER_SIZE];
        private int m_iFoundIndex = -1;      
        /**
         * Order matters: index 0 must stay the CONNECT pattern, because wasConnect tests for it.
         */
        private final RE[] m_RspPatterns = {
                        new RE("(\r\n)+CONNECT( \\d+((/\\D+)*))*(\r\n)+"),
                        new RE("(\r\n)+(OK|ERROR|ABORTED)(\r\n)+"),
                        new RE("(\r\n)+(BUSY|NO DIALTONE|NO CARRIER|NO ANSWER)(\r\n)+"),
                        new RE("(\r\n)+\\+CM(E|S) ERROR: .+(\r\n)+"),
                        new RE("(\r\n)+> $")
                    };            
                   

        /**
         * Returns the buffered text and clears it, so no text is delivered twice.
         */
        public String Reset() {
            String result = m_strCurrent.toString();
            m_strCurrent.setLength(0);
            m_iFoundIndex = -1;
            return result;
        }

        public int length() {
            return m_strCurrent.length();
        }

        public boolean wasConnect() {
            return (m_iFoundIndex == 0);
        }

        public void ReadUrc() {
            ReadData(true);            
        }

        public String ReadResponse() {
            ReadData(false);
            return MatchCurrentData(m_RspPatterns);
        }
        
        /**
         * Keeps reading while a read fills the whole 256-byte buffer, since more may be pending.
         * An IOException ends reading and keeps what was already appended.
         */
        private void ReadData(boolean isUrc) {            
            try
            {
                int n;
                do {
                    if(isUrc) {
                        n = ATCommandHelper.nativeReadUrc(m_iPort, m_Data, 0, m_Data.length);
                    } else {
                        n = ATCommandHelper.nativeReadBytes(m_iPort, m_Data, 0, m_Data.length);
                    }
                    if(n > 0) {
                        try {
                            m_strCurrent.append(new String(m_Data, 0, n, ENCODING));
                        } catch(UnsupportedEncodingException e) {
                            m_strCurrent.append(new String(m_Data, 0, n));
                        }
                    }
                } while(n >= m_Data.length);
            }
            catch (IOException e)
            {
            }
        }
    
        /**
         * On a match the whole buffer is returned, including intermediate lines, and the state
         * returns to IDLE. With no match the text stays buffered for the next read.
         */
        private String MatchCurrentData(RE[] patterns) {
            m_iFoundIndex = -1;
                    
            if (m_strCurrent.length() > 0)
            {
                String tmpstr = m_strCurrent.toString();
                        
                for (int i=0;i<patterns.length;i++)
                {
                    if (patterns[i].match(tmpstr))
                    {
                        m_iFoundIndex = i;
                        m_strCurrent.setLength(0);
                        m_State = ATState.IDLE;
                        return tmpstr;
                    }  
                }
            }

            return null;
        }

    }

    private class OutputStreamDataConnection extends OutputStream {

        private byte[] m_b = new byte[1];

        public OutputStreamDataConnection() {
        }

        public void write(int b) throws IOException {
            m_b[0] = (byte) b;
            this.write(m_b, 0, 1);
        }

        public void write(byte b[]) throws IOException, NullPointerException {
            if(b == null)
                throw new NullPointerException();
            
            this.write(b, 0, b.length);
        }

        /**
         * The off + len < 0 test catches int overflow; for example, off 1 and len
         * Integer.MAX_VALUE wrap to a negative sum.
         */
        public void write(byte b[], int off, int len) throws IOException,
                NullPointerException, IndexOutOfBoundsException {
        	
            if(b == null)
                throw new NullPointerException();
            
            if(off < 0 || off > b.length || len < 0 || off+len > b.length || off + len<0)
                throw new IndexOutOfBoundsException();
            
            // Writes are only allowed in data mode; bytes go straight to the native port, so flush
            // has nothing to do.
            if(m_State != ATState.DATA)
                throw new IOException("ATCommand class instance is not in transparent data mode");
            
            if(len > 0)
                ATCommandHelper.nativeSendBytes(m_iPort, b, off, len);
        }

        public void flush() throws IOException {
            
        }

    }

    private class InputStreamDataConnection extends InputStream {

        private byte[] m_b = new byte[1];

        public InputStreamDataConnection() {
        }

        /**
         * Maps the signed byte to 0..255; for example, byte -1 gives 0x7F + 128 = 255.
         */
        public int read() throws IOException {
            int n = read(m_b, 0, 1);
            if(n < 0)
                return n;
            
            return m_b[0] >= 0 ? m_b[0] & 0x7F : (m_b[0] & 0x7F) + 128;
        }

        public int read(byte b[]) throws IOException {
            return this.read(b, 0, b.length);
        }

        /**
         * Blocks on m_Sync until the event thread reports data. It returns -1 once the mode leaves
         * DATA, for example after breakConnection or a carrier loss.
         */
        public int read(byte b[], int off, int len) throws IOException {
            synchronized(m_Sync) {
                if(m_State != ATState.DATA)
                    throw new IOException("ATCommand class instance is not in transparent data mode");
                
                int n;
                while((n = ATCommandHelper.nativeReadBytes(m_iPort, b, off, len)) <= 0) {
                    try {
                        m_Sync.swait();
                    } catch (InterruptedException e) {
                    }
                    if(m_State != ATState.DATA)
                        return -1;
                }

                return n;
            }
        }

       /**
        * Skips one byte at a time and returns the number actually skipped, which is fewer if the
        * stream ends.
        */
       public long skip(long n) throws IOException {
            long k;
            synchronized(m_Sync) {
                k = n;
                while(k > 0) {
                    if(read() >= 0) {
                        k--;
                    } else {
                        break;
                    }
                }
                k = n - k;
            }
            return k;
        }

        /**
         * Valid only in data mode.
         */
        public int available() throws IOException {
            synchronized(m_Sync) {
                if(m_State != ATState.DATA)
                    throw new IOException("ATCommand class instance is not in transparent data mode");
                return ATCommandHelper.nativeAvailableBytes(m_iPort);
            }
        }
    }

    /**
     * Allocates new ATCommand instance giving access to modem.
     * @param blocking blocking flag passed to the native open call
     * @throws ATCommandFailedException is thrown when opening port fails
     * @throws IllegalStateException is thrown when there is no free AT interpreter instance
     */    
    public ATCommand(boolean blocking) throws ATCommandFailedException, IllegalStateException {

        // access to modem
        m_iPort = ATCommandHelper.nativeOpenATCommand(blocking);
        
        // -5: no free AT interpreter instance
        if (m_iPort == -5) {
            // The native open returns -5 when no AT interpreter is free; any other negative value
            // is a generic failure.
            throw new IllegalStateException("No free AT interpreter instance");
        }
        else if (m_iPort < 0) {
            throw new ATCommandFailedException();
        }
        
        // Waits until the event thread is running before the constructor returns.
        synchronized(m_EventThread) {
            m_EventThread.start();
            try {
                m_EventThread.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Only blocking is used; the exclusive flags have no effect.
     */
    public ATCommand(boolean blocking, boolean exclusiveTCP, boolean exclusiveFTP, boolean exclusiveHTTP, boolean exclusiveNTP, boolean exclusiveGPS) throws ATCommandFailedException, IllegalStateException {        
        this(blocking);
    }

    /**
     * Releases resources acquired by the object and returns them to the system.
     * @throws IOException if closing the port fails
     */
    synchronized public void release() throws IOException, IllegalStateException {
        synchronized(m_Sync) {
            // Listeners are cleared first so no callbacks start during shutdown.
            m_Listeners.clear();
            if(m_iPort >= 0) {
                try {
                    // Fails with IllegalStateException when no command is running; that is ignored
                    // here.
                    cancelCommand();
                    
                } catch (Exception e) {
                    
                }
                m_State = ATState.CLOSING;
                m_Sync.snotifyAll();
                // Wakes the event thread with event 4. It sees CLOSING, notifies and ends, and
                // only after join is the port closed.
                ATCommandHelper.nativeNotifyCom(m_iPort);
                try {
                    m_Sync.swait();
                    m_EventThread.join();
                } catch (InterruptedException e) {
                }
                ATCommandHelper.nativeCloseATCommand(m_iPort);
            }
            m_iPort = -2;
        }
    }

    /**
     * Sends AT command to modem and blocks until response is received and than returns it as US-ASCII decoded String.
     * Response consists of all data till a final response: CONNECT, OK, ERROR, ABORTED, BUSY, NO DIALTONE, NO CARRIER, NO ANSWER, +CME/+CMS ERROR or the prompt ('> ')
     * @param cmd String representing AT command to modem
     * @throws IllegalArgumentException if cmd is null, empty or has length more than 1024 characters
     * @throws IllegalStateException if another command is running, the instance is in transparent data mode or has been released
     * @throws ATCommandFailedException if abnormal problem appeared when trying to send an command
     * @return response returned by the modem
     */    
    synchronized public String send(String cmd) throws ATCommandFailedException,
            IllegalStateException, IllegalArgumentException {
        // m_Sync is held from sending until waiting, so the event thread cannot deliver the notify
        // before swait. m_strResponse is cleared by send, so null is returned if the wait ends
        // without a response.
        synchronized(m_Sync) {
            send(cmd,null);
            try {
                m_Sync.swait();
            } catch (InterruptedException e) {
            }
            return m_strResponse;
        }
    }
    
    /**
     * Send any string representing AT command to the modem. Method is non-blocking call i.e.: after issuing one AT command instance of the ATCommand is in busy state till the modems response which is handled later by the object.
     * After getting the response listener ATResponse is called; sending another command before the response arrives throws IllegalStateException.
     * @param cmd String representing AT command to modem
     * @param listener to be called when response to the aforementioned command returns from modem
     * @throws IllegalArgumentException if provided string cmd is null or empty or has length more than 1024 characters.
     * @throws IllegalStateException if another command is running, the instance is in transparent data mode or has been released
     * @throws ATCommandFailedException if abnormal problem appeared when trying to send an command
     */    
    synchronized public void send(String cmd, ATCommandResponseListener listener) throws ATCommandFailedException, IllegalStateException, IllegalArgumentException {
        synchronized(m_Sync) {
            if(cmd == null)
                throw new IllegalArgumentException("Null object passed");
            
            if(cmd.length() == 0)
                throw new IllegalArgumentException("Empty command passed");
            
            if(cmd.length() > MAX_CMD_LEN)
                throw new IllegalArgumentException("AT command too long");
            
            // Allowed from IDLE and URC only.
            switch(m_State) {
                case ATState.RESPONSE:
                    throw new IllegalStateException("There is already an AT command running");
                case ATState.DATA:
                case ATState.BREAK:
                    throw new IllegalStateException("ATCommand instance is in transparent data mode");
                case ATState.CLOSING:
                    throw new IllegalStateException("ATCommand instance has been released");
            }
            
            byte[] buf;
            try {
                buf = cmd.getBytes(ENCODING);
            } catch(UnsupportedEncodingException e) {
                buf = cmd.getBytes();
            }

            try {
                // The state is set before sending, so the event thread parses the reply as a
                // response. On a send failure it is rolled back.
                m_ResponseListener = listener;
                m_strResponse = null;
                m_State = ATState.RESPONSE;
                ATCommandHelper.nativeSendBytes(m_iPort, buf, 0, buf.length);
            } catch(java.io.IOException e) {
                m_ResponseListener = null;
                m_State = ATState.IDLE;
                throw new ATCommandFailedException();
            }
        }
    }
    
    
    /**
     * Send abort signal to the port.
     * @throws ATCommandFailedException is thrown when there was a 'hardware' failure
     * @throws IllegalStateException is thrown when there was no command sent to modem
     */    
    synchronized public void cancelCommand() throws ATCommandFailedException, IllegalStateException {
         // Valid only while a command awaits its response.
         synchronized(m_Sync) {
            switch(m_State) {
                case ATState.IDLE:
                case ATState.URC:
                    throw new IllegalStateException("There is currently no AT command running");
                case ATState.DATA:
                case ATState.BREAK:
                    throw new IllegalStateException("ATCommand instance is in transparent data mode");
                case ATState.CLOSING:
                    throw new IllegalStateException("ATCommand instance has been released");
            }
        
             try {
                AbortCommand();
                // Waits for the final response that the abort produces. On failure, waiters are
                // woken and the instance goes back to IDLE.
                m_Sync.swait();
            } catch (Exception e) {
                m_State = ATState.IDLE;
                m_Sync.snotifyAll();
                throw new ATCommandFailedException();
            }
         }
    }

    
    /**
     * Sets or clears the DTR signal.
     * @param active to indicate if DTR should be set high or low
     * @throws IOException if DTR cannot be set
     */    
    synchronized public void setDTR(boolean active) throws IOException {
        synchronized(m_Sync) {
                ATCommandHelper.nativeSetDtrHW(m_iPort, active);
        }
    }

    /**
    * Queries RING state
    * @return state of RING signal
    */
    synchronized public boolean getRING() {
        synchronized(m_Sync) {
            return (m_V24State & V24State.RI) != 0;
        }
    }

    /**
    * Queries DCD state
    * @return state of DCD signal
    */
    synchronized public boolean getDCD() {
        synchronized(m_Sync) {
            return (m_V24State & V24State.DCD) != 0;
        }
    }

    /**
    * Queries DSR state
    * @return state of DSR signal
    */
    synchronized public boolean getDSR() {
        synchronized(m_Sync) {
            return (m_V24State & V24State.DSR) != 0;
        }
    }
    
    /**
    * Queries connection state
    * @return true if a data connection is established
    */
    synchronized public boolean getCONN() {
        synchronized(m_Sync) {
            return (m_V24State & V24State.CSD) != 0;
        }
    }
    

    /**
     * Reads information if Circuit-Switched Data feature is supported by the modem
     * @return information if CSD is implemented or error occurred during reading state
     */
    public boolean csdSupported() {
        // Any native failure is reported as unsupported.
        try {
            return ATCommandHelper.nativeGetCSDSupport(m_iPort);
        } catch (Exception e) {
            return false;
        }        
    }


    /**
     * Adds listener to a list of listeners used for asynchronous events like handling modem signal changes or/and unsolicited responses.
     * @param listener to be called when an modem event occures (RING, DSR, DCD, connection change, unsolicited response)
     */    
    public void addListener(ATCommandListener listener) {
        m_Listeners.addListener(listener);
    }

    /**
     * Removes listener from list of listeners used for handling asynchronous events
     * @param listener to be removed from list of listeners for events like DSR, DCD, RING changes or/and unsolicited responses.
     */    
    public void removeListener(ATCommandListener listener) {
        m_Listeners.removeListener(listener);
    }

    /**
     * Sending break signal to modem to inform data transmission finished
     * @return Null string if no response was received from modem, else modem response returned and instance switches to AT state
     * @throws IOException if the instance is not in transparent data mode
     */    
    synchronized public String breakConnection() throws IOException {
	
            synchronized(m_Sync) {
            if(m_State != ATState.DATA)
                throw new IOException("ATCommand instance is not in transparent data mode");
            // BREAK stops data reads and writes, and the notify wakes a blocked reader so it can
            // return -1. The parser reset drops leftover data-mode text.
            m_State = ATState.BREAK;
            m_strResponse = null;
            m_Parser.Reset();
            m_Sync.snotifyAll();
            ATCommandHelper.nativeBreakData(m_iPort);
            try {
                // Ends when a final response is read in BREAK state; null if the wait ends
                // otherwise.
                m_Sync.swait();
            } catch (InterruptedException e) {
            }
            return m_strResponse;
        }
    }


    /**
     * Returns stream to be used to sending raw data to the modem in transparent data mode
     * @return stream to be used for data writing 
     */
    public OutputStream getDataOutputStream() {
        return m_DataOut;
    }

    /**
     * Returns stream to be used to receiving raw data from the modem 
     * in transparent data mode
     * @return stream to be used for data  reading
     */
    public InputStream getDataInputStream()  {
        return m_DataIn;
    }

    private ATCommand GetInstance() {
        return this;
    }

    /**
     * Send errors are ignored, so callers cannot tell whether the abort was sent.
     */
    private void AbortCommand() {
            try {
                ATCommandHelper.nativeSendBytes(m_iPort, ABORT_COMMAND, 0, ABORT_COMMAND.length);
            } catch (IOException e1) {
            }
    }
    
}
