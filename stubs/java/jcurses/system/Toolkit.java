/*
 * Stand-in for the jcurses library, which no package registry serves: only the members that
 * NCursesTest uses, drawing through the ncurses library with JNA (com.welvivio.util.ncurses.NCurses).
 */
package jcurses.system;

import java.util.HashMap;
import java.util.Map;

import com.sun.jna.Pointer;
import com.welvivio.util.ncurses.NCurses;

public class Toolkit
{
	private static Pointer screen;
	private static final Map<Integer, Short> pairs = new HashMap<Integer, Short>();

	public static void init()
	{
		screen = NCurses.initscr();
		NCurses.cbreak();
		NCurses.noecho();
		NCurses.keypad(screen, true);
		if (NCurses.has_colors())
			NCurses.start_color();
	}

	public static int getScreenWidth()
	{
		return NCurses.getmaxx(screen);
	}

	public static int getScreenHeight()
	{
		return NCurses.getmaxy(screen);
	}

	/**
	 * Turns the color on for what is drawn next: each foreground and background gets one color
	 * pair, made the first time it is used.
	 */
	private static int attributes(CharColor color)
	{
		int attrs = color.getAttribute() != 0 ? NCurses.A_BOLD : NCurses.A_NORMAL;
		int key = color.getForeground() * 256 + color.getBackground();
		if (NCurses.has_colors() && !pairs.containsKey(key) && pairs.size() + 1 < NCurses.COLOR_PAIRS())
		{
			short pair = (short) (pairs.size() + 1);
			NCurses.init_pair(pair, color.getForeground(), color.getBackground());
			pairs.put(key, pair);
		}
		if (pairs.containsKey(key))
			attrs |= NCurses.COLOR_PAIR(pairs.get(key));
		return attrs;
	}

	public static void clearScreen(CharColor color)
	{
		NCurses.attrset(attributes(color));
		String blank = " ".repeat(Math.max(0, getScreenWidth()));
		for (int y = 0; y < getScreenHeight(); y++)
			NCurses.mvprintw(y, 0, blank);
		NCurses.refresh();
	}

	public static void printString(String text, int x, int y, CharColor color)
	{
		NCurses.attrset(attributes(color));
		NCurses.mvprintw(y, x, text.replace("%", "%%"));
		NCurses.refresh();
	}

	/**
	 * Waits for a key; null when none could be read.
	 */
	public static InputChar readCharacter()
	{
		int code = NCurses.wgetch(screen);
		return code == NCurses.ERR ? null : new InputChar(code);
	}

	public static void shutdown()
	{
		NCurses.endwin();
	}
}
