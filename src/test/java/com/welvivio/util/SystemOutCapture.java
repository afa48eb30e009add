package com.welvivio.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs an action with System.out captured, and returns what it printed.
 */
public class SystemOutCapture
{
	public interface Action
	{
		void run() throws Exception;
	}

	public static String capture(Action action) throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try
		{
			action.run();
		}
		finally
		{
			System.setOut(old);
		}
		return buf.toString();
	}
}
