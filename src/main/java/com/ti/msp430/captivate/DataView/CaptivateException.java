package com.ti.msp430.captivate.DataView;

import java.util.ArrayList;

/**
 * Container for one or more exceptions
 *
 */
@SuppressWarnings("serial")
public class CaptivateException extends Throwable
{
	/**
	 * Accumulated messages
	 */
	public ArrayList<String> messages;

	/**
	 * Constructor for initializing messages
	 */
	public CaptivateException()
	{
		super();
		// The list starts empty; callers append messages after construction.
		messages = new ArrayList<String>();
	}

	/**
	 * Constructor for initializing with text
	 */
	public CaptivateException(final String text)
	{
		super(text);
		messages = new ArrayList<String>();
	}

}
