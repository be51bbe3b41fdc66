package com.norbevia.ccl4j.util;

import java.util.Base64;

/**
 * Web64: Base64 made safe for URLs and cookies, with the alphabet A-Z a-z 0-9 '-' '_' and
 * optional padding.
 */
public class CCLWeb64
{
    /**
     * Thrown for text that is not valid Web64.
     */
    public static class InvalidWeb64Exception extends Exception
    {
        private static final long serialVersionUID = 1L;

        /**
         * @param cause why the text could not be decoded
         */
        public InvalidWeb64Exception(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Decodes Web64 text.
     * @param text the Web64 text
     * @return the decoded bytes
     * @throws InvalidWeb64Exception if the text is not valid Web64
     */
    public static byte[] decode(String text) throws InvalidWeb64Exception
    {
        try
        {
            return Base64.getUrlDecoder().decode(text);
        } catch (IllegalArgumentException e)
        {
            throw new InvalidWeb64Exception(e);
        }
    }
}
