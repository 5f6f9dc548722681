package me.regexp;

/**
 * Regular expression matcher: Jakarta Regexp's RE, which me.regexp was ported from
 */
public class RE extends org.apache.regexp.RE 
{
    public RE(final String pattern) 
    {
        super(pattern);
    }
}
