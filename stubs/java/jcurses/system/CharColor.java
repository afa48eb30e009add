/*
 * Stand-in for the jcurses library, which no package registry serves: only the members that
 * NCursesTest uses, drawing through the ncurses library with JNA (com.welvivio.util.ncurses.NCurses).
 */
package jcurses.system;

/**
 * A background and foreground color, with an optional attribute (0 normal).
 */
public class CharColor
{
	private final short background;
	private final short foreground;
	private final short attribute;

	public CharColor(short background, short foreground)
	{
		this(background, foreground, (short) 0);
	}

	public CharColor(short background, short foreground, short attribute)
	{
		this.background = background;
		this.foreground = foreground;
		this.attribute = attribute;
	}

	short getBackground()
	{
		return background;
	}

	short getForeground()
	{
		return foreground;
	}

	short getAttribute()
	{
		return attribute;
	}
}
