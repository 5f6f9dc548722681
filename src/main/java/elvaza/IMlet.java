/*
 * Bridges a USB serial port to an I2C device, after configuring the module through AT commands at
 * start-up and resetting it if the SYNC GPIO mode is not yet std. Each carriage-return-terminated
 * line read from the USB port is handled in one of two ways. The two port-switch commands trigger
 * a loopback test between COM0 and COM1, with an OK or ERROR reply sent back. Any other line is
 * sent hex-encoded in an I2C write frame; once that is acknowledged, a read frame follows and its
 * hex answer is decoded back to the USB port. While the USB port is idle, queued 3G and SIM status
 * frames and keepalives go out over I2C, and any IOException closes both links and reopens them
 * after two seconds.
 */
package elvaza;

import com.galsatia.io.ATCommand;
import com.galsatia.io.ATCommandFailedException;
import com.galsatia.io.I2cBusConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;

public class IMlet extends MIDlet 
{
    /**
     * I2C and USB serial links and their streams; they are reassigned on every reopen and closed
     * together when an IOException resets the bridge.
     */
    I2cBusConnection i2c;
    InputStream inI2C;
    OutputStream outI2C;
    CommConnection com;
    InputStream isCom;
    OutputStream osCom;

    /**
     * Address fields placed after the frame id in outgoing I2C frames: the first for write frames,
     * the second for the read request.
     */
    private static final String writeAddress = "A2";
    private static final String readAddress = "A3";    
    /**
     * Sent as an I2C write frame whenever no frame has been acknowledged or written for
     * keepalivePeriod milliseconds.
     */
    private static final String keepalive = "at$java\r";
    private static final byte[] keepaliveBytes = keepalive.getBytes();
    private static final String led3gStart = "at$gsm3g=";
    private static final String simStart = "at$simok="; //0 or 1
    /**
     * Hex pair that ends the useful part of an I2C answer in hexToBytes, matched only at an even
     * index so that it covers exactly one byte.
     */
    private static String i2CEnd = "00";
    private static byte atEnd = '\r';
    private static boolean debug = false;
    
    /**
     * Shared buffer, reused in turn for the USB line, the raw I2C answer and the decoded reply, so
     * each step overwrites the previous contents.
     */
    private static byte[] bytes = new byte[520];
    /**
     * Twice the length of bytes, because bytesToHex writes two hex characters per byte.
     */
    private static char[] chars = new char[bytes.length*2];
    
    /**
     * Frame id from 'a' to 'z'. It is embedded in each frame, and the ack must echo it as {id+}.
     */
    private static int nextI2CId='a';
    /**
     * Time of the last I2C write or ack. sendPeriodicCommands sends a keepalive once more than
     * 40000 ms have passed since then.
     */
    private static long lastKeepalive = 0;
    private static long keepalivePeriod = 40000L;

    /**
     * Latest 3G state set through changedSignal; the flag makes sendPeriodicCommands forward it
     * once.
     */
    private static boolean now3g = false;
    private static int nowCsq = 0;
    private static boolean changed3g = false;
    
    /**
     * Latest SIM state set through simInfoChanged, forwarded once the same way.
     */
    private static boolean simChanged = false;
    private static boolean simInserted = false;
    private static int simRegistered = 0;
    
    //здесь приходится пользоваться байтами, чтобы 
    //могла принять ответ в виде байтов
    private static final byte[] rs232to422 = "at$rs232tors422\r".getBytes();
    private static final byte[] rs422to232 = "at$rs422tors232\r".getBytes();
    /**
     * Expected replies on the USB port: the command without its leading "at", followed by OK or
     * ERROR.
     */
    private static final byte[] rs232to422ok = "$rs232tors422\rOK\r\n".getBytes();
    private static final byte[] rs422to232ok = "$rs422tors232\rOK\r\n".getBytes();
    private static final byte[] rs232to422err = "$rs232tors422\rERROR\r\n".getBytes();
    private static final byte[] rs422to232err = "$rs422tors232\rERROR\r\n".getBytes();

    public void startApp() 
    {
       log("app started");

       // Only a failure to create the ATCommand loops back here; once setup is done, the inner
       // loop below never exits.
       while (true)
       {
       
        ATCommand atCommand;

        try 
        {
            // On failure, creation is retried every second.
            atCommand = new ATCommand(false);
        } 
        catch (final ATCommandFailedException e) 
        {
            log("NOT got ATCommand");
            try { Thread.sleep(1000); } catch (final InterruptedException ie) {};
            continue;
        }
        
        log("got ATCommand");
        
        String scfg = null;

        try {
        scfg = atCommand.send("AT^SCFG?\r");
       
        log(scfg);
       
        //если пин настроен не как нужно
        if (scfg.indexOf("\"Gpio/mode/SYNC\",\"std\"")<0)
        {
          // When the SCFG reply lacks the std SYNC mode, the mode is set, stored with AT&W and the
          // module is restarted with AT+CFUN=1,1. The MIDlet then destroys itself, so the rest of
          // the setup waits for the next start.
          scfg = atCommand.send("AT^SCFG=\"GPIO/mode/SYNC\",\"std\"\r");
          log(scfg);
          
          try { Thread.sleep(100); } catch (final InterruptedException e ) { }
          
          
          //записываем в постоянную память
          scfg = atCommand.send("AT&W\r");
          log(scfg);
          
          try { Thread.sleep(100); } catch (final InterruptedException e ) { }
          
          
          //рестарт
          scfg = atCommand.send("AT+CFUN=1,1\r");
          log(scfg);
          
          destroyApp(true);
          return;
        }
        } 
        catch (final ATCommandFailedException e1)
        {
        }
        
  
        try { Thread.sleep(100); } catch (final InterruptedException e ) { }
   
        //инициализация светодиода
        try {
        atCommand.send("AT^SLED=2,50\r");
        } 
        catch (final ATCommandFailedException e1)
        {
        }
      
        try { Thread.sleep(100); } catch (final InterruptedException e ) { }

        //второй последовательный порт для сигналов 3g доступности и наличия сим-карты
        try {
        scfg = atCommand.send("AT^SCFG=\"Gpio/mode/ASC1\",\"std\"\r");
        } 
        catch (final ATCommandFailedException e )
        {
        }
        
        try { Thread.sleep(100); } catch (final InterruptedException e ) { }

        
        try {
        // As with the other configuration commands, a failed send is ignored and setup continues.
        scfg = atCommand.send("AT^SCFG=\"Serial/Interface/Allocation\",\"1\"\r");
        } 
        catch (final ATCommandFailedException e )
        {
        }


        
        //обработчик сигнала есть наконец во встроенном 
        //синхронном режиме почему-то
        new LedThread(atCommand).start();
        

      // Each pass reopens I2C and then USB and serves lines until an IOException, which returns
      // control to this loop.
      while (true)
      {

       try
       {
        
        // I2C must be open first, because openComTillSuccess and readComBlocking call
        // sendPeriodicCommands, which writes to outI2C.
        openI2CTillSuccess();
        log("i2c opened");
        openComTillSuccess();
        log("com opened");
        
        int pos;
        
        while (true) 
        {
          // Waits for a full line ending in \r; the returned length includes that \r.
          pos = readComBlocking();
          
          boolean isRs232=false, isRs422=false;
          
          //нужно переключить порт пошустрее
          if (pos>0)
          {
              // The whole line, including \r, must match: for example "at$rs232tors422\r" is 16
              // bytes, so pos must be 16.
              isRs232 = arraysEqual(bytes, pos, rs232to422);
              isRs422 = arraysEqual(bytes, pos, rs422to232);
          }
          
          if (isRs232||isRs422)
          {
            CommConnection rs232 = null;
            CommConnection rs422 = null;
            OutputStream os = null;
            InputStream is = null;
            
              try 
              {
                  // Both ports are opened anew for each test and closed in the finally block. The
                  // command goes out on one port and is read back on the other.
                  rs232 = openRs(true);
                  rs422 = openRs(false);
                  byte[] toWrite = isRs232?rs232to422:rs422to232;
                  log(isRs232?"will write 232 to 422":"will write 422 to 232");
                  if (isRs232)
                  {
                      os = rs232.openOutputStream();
                      is = rs422.openInputStream();
                      log("os for 232, is for 422");
                  }
                  else
                  {
                      os = rs422.openOutputStream();
                      is = rs232.openInputStream(); 
                      log("os for 422, is for 232");
                  }
                  os.write(toWrite);
                  log("wrote: "+new String(toWrite));
                  
                  // Waits one second for the echo, then reads only what has already arrived.
                  try { Thread.sleep(1000); } catch (final InterruptedException e ) { }
                  
                  byte[] read = new byte[is.available()];
                  is.read(read);
                  log("read "+read.length+" bytes: "+new String(read));
                  
                  // The test passes only if exactly the written bytes came back, with no more and
                  // no fewer.
                  if (arraysEqual(toWrite,toWrite.length,read)) 
                  {
                      osCom.write(isRs232?rs232to422ok:rs422to232ok);
                  }
                  else
                  {
                      osCom.write(isRs232?rs232to422err:rs422to232err);  
                  }
                  
              } 
              catch (final IOException ie) 
              {
                  // An I/O failure during the test is reported as ERROR. If writing that reply to
                  // USB also fails, the exception reaches the outer reset handler.
                  log(ie);
                  osCom.write(isRs232?rs232to422err:rs422to232err);
              }
              finally
              {
                  silentClose(os);
                  silentClose(is);
                  silentClose(rs232);
                  silentClose(rs422);
              }
          }          
          else if (pos > 0)
          {
            String command;
            //на i2c запрос в виде hex
            command = "<".concat((char)nextI2CId+"").concat(writeAddress).concat(bytesToHex(bytes, 0, pos)).concat(">");
            
            log(command);
            
            // For id 'a' and the line "AB\r" this writes "<aA241420D>".
            outI2C.write(command.getBytes());
            outI2C.flush();
            // The keepalive timer restarts on the write itself, before the ack is checked.
            lastKeepalive = System.currentTimeMillis();
            
            //читаем ответ, он в виде текста
            pos = readI2CAnswer();
            
            // An empty or wrong ack throws, which closes both links and reopens them after two
            // seconds.
            if (pos==0) throw new IOException("null answer");
            
            String ans = new String(bytes, 0, pos);
            log(ans);
            // The ack is compared case-insensitively against the id used in the frame, for example
            // "{a+}".
            if (!ans.equalsIgnoreCase("{"+(char)nextI2CId+"+}"))
            {
                throw new IOException("not acknowledge");
            }
            // The id advances only after an acknowledged write, so the read frame below carries
            // the next id.
            incrNextI2CId();
            
            //TODO possible second answer not only last 0x7d 

            //просто ждать
            try { Thread.sleep(300); } catch (final InterruptedException e ) { }
            
            //отправляем запрос на чтение (коэффициенты - как пример ответа, только от 0x00)
            byte[] read = new StringBuffer().append("<").append((char)nextI2CId).append(readAddress).append("00FA>").toString().getBytes();

            log(new String(read));
            
            // The read frame is not acknowledged; its answer arrives directly, and its id is not
            // checked.
            outI2C.write(read);
            outI2C.flush();
            lastKeepalive = System.currentTimeMillis();
            
            //читаем ответ
            pos = readI2CAnswer();
            
            // An answer shorter than four characters cannot hold the three leading characters and
            // the final one that are cut off below.
            if (pos==0) throw new IOException("null answer");
            if (pos<4) throw new IOException("short answer");
            
            String s = new String(bytes, 0, pos);
            // The hex payload lies between the first three characters and the last one.
            log("raw answer: "+s+", hex from: "+s.substring(3, s.length()-1));
            
            //распаковываем часть из hex только до 0x00
            pos = hexToBytes(s.substring(3, s.length()-1));

            // The id advances whether or not decoding succeeds.
            incrNextI2CId();

            // Zero means odd length, a non-hex character or an empty payload. For example, an
            // answer whose hex starts with "00" decodes to nothing and counts as an error.
            if (pos==0) throw new IOException("invalid hex message");
            
            ans = new String(bytes, 0, pos);
            log(ans);
            // The decoded bytes are written raw, with no line terminator added.
            osCom.write(bytes, 0, pos);
            osCom.flush();
            log("wrote to com "+pos+" bytes");
          }
        }
       }
       catch (final IOException e )
       {
            // Both links are closed before the pause, so the next pass of the loop reopens them
            // from scratch.
            log( e );
            closeI2C();
            silentCloseCom();
            try { Thread.sleep(2000); } catch (final InterruptedException ie ) { }
       }
       }
      }  
    }

    /**
     * Compares the first length bytes of one with all of two. two must be exactly length long, and
     * one must be at least that long. Mismatches are only logged.
     */
    private boolean arraysEqual(final byte[] one, final int length, final byte[] two) 
    {
        if (one.length<length || two.length!=length) 
        {
            log("one length: "+one.length+", length: "+length+", two length: "+two.length);
            return false;
        }
        for (int i=0; i<length; i++) if (one[i]!=two[i]) 
        {
            log("not equal symbol number "+i+", one "+one[i]+", two "+two[i]+", one: "+(new String(one))+", two: "+(new String(two)));
            return false; 
        }
        return true;
    }

    private void sendKeepalive() throws IOException
    {
        log(keepalive);

        String command;
        // With id 'a' the frame is "<aA26174246A6176610D>", the hex of "at$java\r".
        command = "<".concat((char)nextI2CId+"").concat(writeAddress).concat(bytesToHex(keepaliveBytes, 0, keepaliveBytes.length)).concat(">");
        
        log(command);
        
        outI2C.write(command.getBytes());
        outI2C.flush();
    
        //читаем ответ, он в виде текста
        int pos = readI2CAnswer();
        
        if (pos==0) throw new IOException("null answer");
        
        String ans = new String(bytes, 0, pos);
        log(ans);
        if (!ans.equalsIgnoreCase("{"+(char)nextI2CId+"+}"))
        {
            throw new IOException("not acknowledge");
        }
        
        // The timer restarts only after a valid ack. If the ack fails, the exception propagates
        // and the id stays the same.
        lastKeepalive = System.currentTimeMillis();
        incrNextI2CId();
    }
    
    /**
     * Only records the values and raises a flag; the frame is sent later from sendPeriodicCommands
     * while the USB port is idle.
     */
    public static void changedSignal(final boolean available, final int csq)
    {
        changed3g = true;
        now3g = available;
        nowCsq = csq;
    }
    
    public static void simInfoChanged(final boolean ins, final int reg)
    {
        simChanged = true;
        simInserted = ins;
        simRegistered = reg;
    }
    
    
    /**
     * Wraps from 'z' back to 'a', giving 26 distinct ids.
     */
    private void incrNextI2CId()
    {
        nextI2CId++;
        if (nextI2CId>'z') nextI2CId='a';
    }
    
    private void send3gAvailable(final boolean available, final int csq) throws IOException
    {
        // For example, available true with csq 18 gives "at$gsm3g=1,18\r".
        String atCom = led3gStart+(available?"1":"0")+","+csq+((char)atEnd);
        processWaitAck(atCom);
    }

    private void sendSimChanged(final boolean ins, final int reg) throws IOException
    {
        String atCom = simStart+(ins?1:0)+","+reg+((char)atEnd);
        processWaitAck(atCom);
    }
    
    /**
     * Performs the same write, ack check, timer update and id advance as sendKeepalive, for any AT
     * text.
     */
    private void processWaitAck(final String atCom) throws IOException
    {
        final byte[] b = atCom.getBytes();
        
        log(atCom);
        
        String command;
        command = "<".concat((char)nextI2CId+"").concat(writeAddress).concat(bytesToHex(b, 0, b.length)).concat(">");
        
        log(command);
        
        outI2C.write(command.getBytes());
        outI2C.flush();
        
        //читаем ответ, он в виде текста
        int pos = readI2CAnswer();
        
        if (pos==0) throw new IOException("null answer");
        
        String ans = new String(bytes, 0, pos);
        log(ans);
        if (!ans.equalsIgnoreCase("{"+(char)nextI2CId+"+}"))
        {
            throw new IOException("not acknowledge");
        }
        
        lastKeepalive = System.currentTimeMillis();
        incrNextI2CId();     
    }

    private void sendPeriodicCommands() throws IOException
    {
        if (changed3g)
        {
            // The flag is cleared before sending, so if the send throws, that change is not sent
            // again unless a new one arrives.
            changed3g=false;
            send3gAvailable(now3g, nowCsq);
            try { Thread.sleep(1000); } catch (final InterruptedException e ) { }
        }
        
        if (simChanged)
        {
            simChanged=false;
            sendSimChanged(simInserted, simRegistered);
            try { Thread.sleep(1000); } catch (final InterruptedException e ) { }
        }
        
        // This check runs after the status frames, and those frames update lastKeepalive, so a
        // keepalive is skipped when a status frame was just acknowledged.
        if (System.currentTimeMillis()-lastKeepalive>keepalivePeriod)
        {
            sendKeepalive();
            try { Thread.sleep(1000); } catch (final InterruptedException e ) { }
        }
    }
    
    /**
     * Polls every 50 ms and runs periodic I2C work between polls, so keepalives and status frames
     * go out only while no USB byte is waiting.
     */
    private int readComBlocking() throws IOException
    {
        //тут может пролезть 0x00 между командами
        //пока здесь блокировка и установка таймаута снижена в настройках
        while (true) 
        {
            int pos=0;
            
            // Drops whatever is already buffered on the USB port before collecting a new line.
            isCom.skip(isCom.available());
            
            do
            {
                // A line longer than 520 bytes without \r restarts at index 0, overwriting the
                // start of the line.
                if (pos>=bytes.length) pos=0;
                while (true)
                {
                    if (isCom.available()<1) 
                    {
                        sendPeriodicCommands();
                        try { Thread.sleep(50); } catch (final InterruptedException e ) { }
                    } 
                    else break;
                }
                // Reads one byte at a time so that the loop stops exactly at the \r.
                isCom.read(bytes,pos++,1);
            }
            while (bytes[pos-1]!=atEnd);
            
            return  pos; 
        }
    }
   
    private CommConnection openRs(final boolean rs232) throws IOException
    {
      // true opens COM0, false opens COM1, both at 115200 baud 8N1.
      return  (CommConnection) Connector.open("comm:COM"+(rs232?"0":"1")+";bitsperchar=8;stopbits=1;parity=none;baudrate=115200");
    }
    
    /**
     * Retries every second until the USB port opens, running periodic I2C work between attempts.
     * Only an IOException from that periodic work escapes.
     */
    private void openComTillSuccess() throws IOException
    {
      //здесь цикл и таймаут для установки 
      while (true)
      {
        try {
           // Non-blocking mode is what lets readComBlocking poll available() instead of stalling
           // in read.
           com = (CommConnection) Connector.open("comm:USB4;blocking=off;autocts=off;bitsperchar=8;stopbits=1;parity=none;baudrate=115200");
         isCom = com.openInputStream();
         osCom = com.openOutputStream();
         return;
        } catch (final IOException e) {
            log(e);
            silentCloseCom();
            try { Thread.sleep(1000); } catch (final InterruptedException ie) {};
        }
        
        sendPeriodicCommands();
      } 
    }
     
    /**
     * Retries every five seconds with no limit and never throws, so the loop waits here until the
     * I2C bus opens.
     */
    private void openI2CTillSuccess()
    {
    //тут цикл через sleep
        while (true)
        {
            try 
            {
	    i2c = (I2cBusConnection)Connector.open("i2c:0;baudrate=100");
            inI2C = i2c.openInputStream();
	    outI2C = i2c.openOutputStream();
            return;
            } 
            catch (final IOException ex) 
            {
                log(ex);
                closeI2C();
                try { Thread.sleep(5000); } catch (final InterruptedException e) {}
            };
        }
    }

    private int readI2CAnswer() throws IOException
    {
        //до 4 раз
        int pos=0;
        // Up to four empty polls of 200 ms each. Every byte received undoes one poll count, so a
        // steady answer can be longer than four bytes. Reading stops after the first '}'.
        for (int i=0; i<4; i++)
        {
            if (inI2C.available()>0)
            {
                inI2C.read(bytes ,pos++, 1);
                i--;
                if (bytes[pos-1]=='}') return pos;
            }
            else try { Thread.sleep(200); } catch (final InterruptedException ie ) { }
        }
        return pos;
    }
    /**
     * Output appears only while debug is true.
     */
    public static void log(final String s)
    {
        if (debug) System.out.println(s);
    }   
    public static void log(final Exception e)
    {
        if (debug) e.printStackTrace();
    } 
    
    /**
     * Closes the streams before the connection and ignores close errors; the fields keep their old
     * references.
     */
    private void closeI2C()
    {
        if (inI2C!=null) { try { inI2C.close(); } catch (final IOException ex) { }; }
        if (outI2C!=null) { try { outI2C.close(); } catch (final IOException ex) { }; }
        if (i2c!=null) { try { i2c.close(); } catch (final IOException ex) { }; }
    }
    
    public void pauseApp() 
    {
    }
    
    /**
     * Also called from startApp after the configuration reset, to end the MIDlet.
     */
    public void destroyApp(final boolean unconditional) 
    {
        closeI2C();
        silentCloseCom();
        notifyDestroyed();
    }
    
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    
    /**
     * end is exclusive. Each byte becomes two upper-case hex digits, so 0x3F gives "3F". The
     * result is built in the shared chars buffer, so at most 520 bytes fit.
     */
    public static String bytesToHex(final byte[] bytes, final int start, final int end)
    {
    int j, v;
        for ( j = start; j < end; j++ ) 
        {
            v = bytes[j] & 0xFF;
            chars[(j-start)*2] = hexArray[v >>> 4];
            chars[(j-start)*2+1] = hexArray[v & 0x0F];
        }
        return new String(chars,0,(j-start)*2);
    }
    //unpacks hex into bytes, only up to the first 0x00 at an even position
    public static int hexToBytes(String hex)
    {
    int pos = hex.indexOf(i2CEnd);
    
    // A match at an odd index spans two bytes and is skipped. For "1002", the "00" at index 1 is
    // ignored and all four digits are kept.
    while (pos%2==1&&pos!=-1)
    {
        pos = hex.indexOf(i2CEnd,pos+1);
    }
    // For "41420043", the terminator is found at index 4, so "4142" decodes to the two bytes 'A'
    // and 'B' and the function returns 2.
    if (pos>-1) hex = hex.substring(0,pos);
        
    final int len = hex.length();
    if (len%2!=0) 
       return 0;
       
    int h, l;
    int i;
    
    for (i = 0; i < len; i+=2) 
      {
          h = hexToBin(hex.charAt(i));
          l = hexToBin(hex.charAt(i+1));            
           if ( h == -1 || l == -1 ) 
               return 0;
           
           // The decoded bytes go into the shared buffer starting at index 0; the return value is
           // their count.
           bytes[i/2] = (byte) (h*16 + l);
      }
    return i/2;
    }
    /**
     * Accepts digits and both letter cases; -1 marks any other character.
     */
    private static int hexToBin( final char ch )
    {
        if('0' <= ch && ch <= '9') return ch - '0';
        if('A' <= ch && ch <= 'F') return ch - 'A' + 10;
        if('a' <= ch && ch <= 'f') return ch - 'a' + 10;
        return -1;
    }
    
    /**
     * Closes the output and input streams, then the connection, ignoring errors and null
     * references.
     */
    private void silentCloseCom()
    {
        silentClose(osCom);
        silentClose(isCom);
        silentClose(com);
    }

    private void silentClose(final InputStream is)
    {
        if (is!=null) try
        {
            is.close();
        }
        catch (final IOException ex1) 
        { 
        }
    }
    
    private void silentClose(final OutputStream os)
    {
        if (os!=null) try
        {
            os.close();
        }
        catch (final IOException ex1) 
        { 
        }
    }
    
    private void silentClose(final CommConnection connection)
    {
        if (connection!=null) try
        {
            connection.close();
        }
        catch (final IOException ex1) 
        { 
        }
    }  
}
