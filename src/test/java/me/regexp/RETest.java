/*
 * Checks that RE matches through both stream and reader character iterators and captures the
 * digits after +CSQ:, and that it fails on an empty number or empty input.
 */
package me.regexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.junit.Test;

public class RETest {

    @Test
    public void matchesThroughStreamAndReaderIterators() {
        RE re = new RE("\\+CSQ: (\\d+),99");
        assertTrue(re.match(new StreamCharacterIterator(new ByteArrayInputStream("\r\n+CSQ: 17,99\r\n".getBytes())), 0));
        assertEquals("17", re.getParen(1));
        assertTrue(re.match(new ReaderCharacterIterator(new StringReader("x\r\n+CSQ: 5,99")), 0));
        assertEquals("5", re.getParen(1));
        // \d+ needs at least one digit, so an empty field before ",99" does not match.
        assertFalse(re.match(new ReaderCharacterIterator(new StringReader("+CSQ: ,99")), 0));
        assertFalse(re.match(new StreamCharacterIterator(new ByteArrayInputStream(new byte[0])), 0));
    }
}
