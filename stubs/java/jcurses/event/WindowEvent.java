/*
 * Stand-in for the jcurses library, which no package registry serves: only the members that
 * NCursesTest uses, drawing through the ncurses library with JNA (com.welvivio.util.ncurses.NCurses).
 */
package jcurses.event;

public class WindowEvent
{
	public static final int ACTIVATED = 0;
	public static final int CLOSED = 1;

	private final int type;

	public WindowEvent(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}
}
