/*
 * Stand-in for the jcurses library, which no package registry serves: only the members that
 * NCursesTest uses, drawing through the ncurses library with JNA (com.welvivio.util.ncurses.NCurses).
 */
package jcurses.event;

public class ItemEvent
{
	private final int id;
	private final int type;

	public ItemEvent(int id, int type)
	{
		this.id = id;
		this.type = type;
	}

	public int getId()
	{
		return id;
	}

	public int getType()
	{
		return type;
	}
}
