/*
 * Stand-in for the jcurses library, which no package registry serves: only the members that
 * NCursesTest uses, drawing through the ncurses library with JNA (com.welvivio.util.ncurses.NCurses).
 */
package jcurses.widgets;

public interface WidgetsConstants
{
	int ALIGNMENT_TOP = 0;
	int ALIGNMENT_CENTER = 1;
	int ALIGNMENT_BOTTOM = 2;
	int ALIGNMENT_LEFT = 3;
	int ALIGNMENT_RIGHT = 4;
}
