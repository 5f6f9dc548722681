package elvaza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsatia.io.ATCommand;
import com.galsatia.io.Events;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * First start of IMlet in MicroEmulator on a module whose SYNC pin is not yet "std".
 */
public class IMletFirstStartTest {

    @Test
    public void setsSyncPinSavesAndRestarts() throws Exception {
        File nv = new File("target/first-start.nv");
        // Starts with no saved settings, so the module's SYNC pin is not "std".
        nv.delete();
        System.setProperty("modem.nv", nv.getPath());
        // the test's own view of the module, where the restart shows
        ATCommand module = new ATCommand(false);
        Events events = new Events();
        module.addListener(events);

        Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "elvaza.IMlet" }));
        host.start();
        // The restart shows on this instance as an unsolicited ^SYSSTART.
        events.await("urc \r\n^SYSSTART");
        host.join(5000);
        assertFalse("IMlet destroyed itself", host.isAlive());
        // The setting must be in the saved file, not only set on the module.
        assertTrue(new String(Files.readAllBytes(nv.toPath()), "ISO-8859-1").contains("Gpio/mode/SYNC=std"));
    }
}
