/*
 * Stand-in for the jcurses library, which no package registry serves: only the members that
 * NCursesTest uses, drawing through the ncurses library with JNA (com.welvivio.util.ncurses.NCurses).
 */
package jcurses.system;

import com.welvivio.util.ncurses.NCurses;

/**
 * A key read from the terminal: a character, or a special key (ncurses KEY_* code).
 */
public class InputChar
{
	private final int code;

	public InputChar(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public boolean isSpecialCode()
	{
		return code >= NCurses.KEY_CODE_YES;
	}
}
