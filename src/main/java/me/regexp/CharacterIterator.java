package me.regexp;

/**
 * Character source that RE matches against, as in Jakarta Regexp
 */
public interface CharacterIterator extends org.apache.regexp.CharacterIterator 
{
}
