/*
 * Presents a Reader as an indexable character sequence by copying characters into a growing buffer
 * only as far as each call needs. charAt, the bounded substring and isEnd pull just enough input
 * through ensure, while substring(start) reads to the end. Once the Reader reports end of input,
 * closed stops further reads. An IOException is rethrown as StringIndexOutOfBoundsException
 * carrying the same message.
 */
package me.regexp;

import java.io.IOException;
import java.io.Reader;

/**
 * Implementation of CharacterIterator interface on Reader
 */
public final class ReaderCharacterIterator implements CharacterIterator 
{

    private final Reader reader;
    private final StringBuffer buff;
    private boolean closed;


    public ReaderCharacterIterator(final Reader reader)
    {
        this.reader = reader;
        this.buff  = new StringBuffer(512);
        this.closed = false;
    }



    /**
     * end itself is buffered as well, one character beyond what the substring needs.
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
            // Read errors surface as the unchecked index exception that callers already handle.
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
            // If input ended before index, this throws StringIndexOutOfBoundsException.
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
       final char[] chunk = new char[count];
       int total = 0;
       do 
       {
         // Each call can fill the whole chunk, so the total may exceed count. For example, reads
         // of 3 and then 5 for a count of 5 buffer 8 characters.
         final int n = reader.read(chunk);
         if (n<0) 
         { 
              // A negative count means end of input; later reads return 0 at once.
              closed=true; 
              break; 
         } 
         total += n;
         buff.append(chunk, 0, n);
       } 
       while ( total < count );
       return total;
    }

    private void readAll() throws IOException
    {
       while ( !closed ) read(1000);
    }

    private void ensure(final int index) throws IOException 
    {
        if (closed) return; 
        if (index < buff.length()) return;
        // For example, with 10 characters buffered and index 14, five more are requested so that
        // index 14 exists.
        read(index+1-buff.length());
    }


}
