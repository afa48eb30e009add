/*
 * Stand-in for the jcurses library, which no package registry serves: only the members that
 * NCursesTest uses, drawing through the ncurses library with JNA (com.welvivio.util.ncurses.NCurses).
 */
package jcurses.widgets;

import java.util.ArrayList;
import java.util.List;

import jcurses.event.WindowEvent;
import jcurses.event.WindowListener;
import jcurses.system.CharColor;
import jcurses.system.Toolkit;

/**
 * A window centered on the screen, with an optional border and a title in its top edge.
 */
public class Window
{
	private static final CharColor COLOR = new CharColor((short) 7, (short) 0);

	private final int width;
	private final int height;
	private final boolean border;
	private final String title;
	private final List<WindowListener> listeners = new ArrayList<WindowListener>();
	private final Panel rootPanel;

	public Window(int width, int height, boolean border, String title)
	{
		this.width = width;
		this.height = height;
		this.border = border;
		this.title = title;
		int x = Math.max(0, (Toolkit.getScreenWidth() - width) / 2);
		int y = Math.max(0, (Toolkit.getScreenHeight() - height) / 2);
		int inset = border ? 1 : 0;
		rootPanel = new Panel(x + inset, y + inset, width - 2 * inset, height - 2 * inset);
	}

	public Panel getRootPanel()
	{
		return rootPanel;
	}

	public void addListener(WindowListener listener)
	{
		listeners.add(listener);
	}

	private void fire(int type)
	{
		for (WindowListener listener : listeners)
			listener.windowChanged(new WindowEvent(type));
	}

	public void show()
	{
		int inset = border ? 1 : 0;
		int left = rootPanel.x - inset;
		int top = rootPanel.y - inset;
		String inner = " ".repeat(Math.max(0, width - 2));
		for (int row = 0; row < height; row++)
		{
			String line;
			if (border && (row == 0 || row == height - 1))
				line = "+" + "-".repeat(Math.max(0, width - 2)) + "+";
			else
				line = border ? "|" + inner + "|" : inner + "  ";
			Toolkit.printString(line, left, top + row, COLOR);
		}
		if (title != null)
			Toolkit.printString(title, left + Math.max(0, (width - title.length()) / 2), top, COLOR);
		fire(WindowEvent.ACTIVATED);
	}

	public void close()
	{
		fire(WindowEvent.CLOSED);
	}
}
