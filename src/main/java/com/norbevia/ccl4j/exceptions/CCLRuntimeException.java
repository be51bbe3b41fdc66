package com.norbevia.ccl4j.exceptions;

/**
 * An unchecked exception that the library throws for input it can not work on.
 */
public class CCLRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            What went wrong.
	 */
	public CCLRuntimeException(String message)
	{
		super(message);
	}
}
