package elvaza;

import com.galsatia.io.ATCommand;
import com.galsatia.io.ATCommandFailedException;

/**
 * Polls the module synchronously for signal quality, SIM and network registration
 * and hands each change to IMlet, which passes it on to the controller.
 */
public class LedThread extends Thread 
{
    private static final long period = 5000L;

    private final ATCommand atCommand;

    private int lastCsq = -1;
    private boolean lastInserted = false;
    private int lastRegistered = -1;

    public LedThread(final ATCommand atCommand)
    {
        this.atCommand = atCommand;
    }

    public void run()
    {
        while (true)
        {
            //the first reading after a period too, so that the keepalive goes first at start
            try { Thread.sleep(period); } catch (final InterruptedException e ) { }

            try 
            {
                final int csq = number(atCommand.send("AT+CSQ\r"), "+CSQ: ");
                if (csq>=0 && csq!=lastCsq)
                {
                    lastCsq = csq;
                    IMlet.changedSignal(csq!=99, csq);
                }

                final String cpin = atCommand.send("AT+CPIN?\r");
                final boolean inserted = cpin!=null && cpin.indexOf("+CPIN:")>=0;
                //+CREG: <n>,<stat>
                final int registered = Math.max(0, number(atCommand.send("AT+CREG?\r"), ","));
                if (lastRegistered<0 || inserted!=lastInserted || registered!=lastRegistered)
                {
                    lastInserted = inserted;
                    lastRegistered = registered;
                    IMlet.simInfoChanged(inserted, registered);
                }
            } 
            catch (final ATCommandFailedException e) 
            {
                IMlet.log(e);
            }
        }
    }

    //the number right after the prefix in the module's answer, -1 when there is none
    private static int number(final String answer, final String prefix)
    {
        final int start = answer==null ? -1 : answer.indexOf(prefix);
        if (start<0) return -1;
        int end = start+prefix.length();
        while (end<answer.length() && Character.isDigit(answer.charAt(end))) end++;
        if (end==start+prefix.length()) return -1;
        return Integer.parseInt(answer.substring(start+prefix.length(), end));
    }
}
