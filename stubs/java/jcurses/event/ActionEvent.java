/*
 * Stand-in for the jcurses library, which no package registry serves: only the members that
 * NCursesTest uses, drawing through the ncurses library with JNA (com.welvivio.util.ncurses.NCurses).
 */
package jcurses.event;

public class ActionEvent
{
}
