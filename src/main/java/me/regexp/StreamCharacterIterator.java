/*
 * Presents an InputStream as an indexable character sequence, copying bytes into a buffer only as
 * far as each call needs. Each byte becomes one char with a value from 0 to 255, with no charset
 * decoding. charAt, the bounded substring and isEnd read through ensure, substring(start) reads to
 * the end of the stream, and closed marks end of input. An IOException is rethrown as
 * StringIndexOutOfBoundsException.
 */
package me.regexp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of CharacterIterator interface on InputStream
 */
public final class StreamCharacterIterator implements CharacterIterator 
{

    private final InputStream is;
    private final StringBuffer buff;
    private boolean closed;


    public StreamCharacterIterator(final InputStream is)
    {
        this.is = is;
        this.buff  = new StringBuffer(512);
        this.closed = false;
    }



    /**
     * end is made available too, so one extra character may be read beyond the substring.
     */
    public String substring(final int start, final int end)
    {
        try 
        {
            ensure(end);
            return buff.toString().substring(start, end);
        } 
        catch (final IOException e) 
        {
            throw new StringIndexOutOfBoundsException(e.getMessage());
        } 
    }

    public String substring(final int start) 
    {
        try 
        {
            readAll();
            return buff.toString().substring(start);
        } 
        catch (final IOException e) 
        {
            throw new StringIndexOutOfBoundsException(e.getMessage());
        } 
    }

    public char charAt(final int index) 
    {
        try 
        {
            ensure(index);
            // Past the end of the stream, buff.charAt throws StringIndexOutOfBoundsException.
            return buff.charAt(index);
        } 
        catch (final IOException e) 
        {
            throw new StringIndexOutOfBoundsException(e.getMessage());
        } 
    }

    public boolean isEnd(final int index) 
    {
        // Fast path: no read is needed when the index is already buffered.
        if (buff.length()>index) return false;
        try 
        {
            ensure(index);
            return buff.length()<=index;
        } 
        catch (final IOException e) 
        {
            throw new StringIndexOutOfBoundsException(e.getMessage());
        } 
    }

 
    private int read( final int count ) throws IOException  
    {

        if (closed) return 0;
        int remaining = count;
        // Reads one byte per call, stopping after count bytes or at the end of the stream.
        while (--remaining>=0)
        {
         final int c = is.read();
         if (c<0) { closed=true; break; }
         // A byte maps straight to a char, so 0xE9 becomes U+00E9.
         buff.append((char)c);
        }
        return count-remaining;
    
    }

    private void readAll() throws IOException
    {
       while ( !closed ) read(1000);
    }

    /**
     * Requests exactly the characters missing up to index, for example two when index is 5 and
     * four are buffered.
     */
    private void ensure(final int index) throws IOException 
    {
        if (closed) return; 
        if (index < buff.length()) return;
        read(index+1-buff.length());
    }


}
