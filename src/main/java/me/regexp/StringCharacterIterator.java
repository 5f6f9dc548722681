/*
 * Serves CharacterIterator calls directly from an in-memory String, with no buffering or I/O.
 */
package me.regexp;

/**
 * Implementation of CharacterIterator from String
 */
public final class StringCharacterIterator implements CharacterIterator 
{

    private final String src;

    public StringCharacterIterator(final String src) 
    {
        this.src = src;
    }

    public String substring(final int start, final int end) 
    {
        return src.substring(start, end);
    }
    public String substring(final int start) 
    {
        return src.substring(start);
    }
    public char charAt(final int index) 
    {
        return src.charAt(index);
    }
    /**
     * true for any index at or beyond the string length, including 0 on an empty string.
     */
    public boolean isEnd(final int  index ) 
    {
        return index >= src.length();
    }
}
