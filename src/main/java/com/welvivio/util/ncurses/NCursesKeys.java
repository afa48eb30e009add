/*
 * Runs an interactive key diagnostic directly on ncurses: main sets up the screen, then loops
 * reading keys with a half-second timeout until Escape. Each pass advances a "Working" spinner on
 * row 1; each key then moves the cursor, edits a line buffer shown with a trailing underscore as a
 * caret, starts a new line, or redraws the header row through doStaticDraw on resize, timeout or
 * an ordinary key. All loop state (cursor, buffer, current line, spinner index) is local to main,
 * and the screen is cleared and ended once the loop exits.
 */
package com.welvivio.util.ncurses;

import com.welvivio.util.string.DRStringUtil;
import com.sun.jna.Pointer;

/**
 * Class NCursesKeys - Runs Key Diagnostics
 * <br><br>
 * NCurses Diagnostic Utility that Enables Watching Key Events.
 * <br><br>
 *
 */
public class NCursesKeys extends NCurses {

    /**
     * Spinner frames shown on row 1 in turn, one per loop pass.
     */
    static String[] spinnerChars =
        new String[] {
            "Working",
            "Working.",
            "Working..",
            "Working..."
        };

    /**
     * Writes the header row: the time at the left, followed by spaces that overwrite the tail of a
     * longer earlier string, and a label right-aligned by starting it at maxX minus its length.
     * With maxX 80 and the 10-character message it starts at column 70. The returned true is
     * ignored by main.
     */
    public static boolean doStaticDraw(
        int maxX,
        int maxY
    ) {
        boolean finished =
            true;
        String message =
            "My Message";
        NCurses.mvprintw(
            0,
            0,
            "TIME:"
             +
            DRStringUtil.getNowShort()
             +
            "     "
        );
        NCurses.mvprintw(
            0,
            (maxX - message.length()),
            message
        );
        return
            finished;
    } // end doStaticDraw(int, int)

    public static void main(String[] args) {
        // Set to 1 by Escape, which ends the loop.
        int done                   =
            0;
        int curx                   =
            0;
        // The cursor starts at row 2, below the header on row 0 and the spinner on row 1; the
        // arrow keys change curx and cury.
        int cury                   =
            2;
        // Text of the current line. Once a key has edited it, it ends in an underscore that marks
        // the caret.
        String buffer               =
            "";
        // Row where the buffer is printed; Return advances it and clamps it to maxY.
        int line                   =
            2;
        NCursesKeys instance       =
            new NCursesKeys();
        if (instance != null) {
            System.out.println(
                "NCursesKeys..."
            );
            int key         =
                0;
            // Sets up the screen, turns off echo and line buffering, and makes wgetch wait at most
            // 5 tenths of a second before returning ERR.
            Pointer pstdscr =
                NCurses.initscr();
            NCurses.clear();
            NCurses.noecho();
            NCurses.cbreak();
            NCurses.halfdelay(
                5
            );
            int spinnerPos =
                0;
            NCurses.mvaddstr(
                line,
                0,
                buffer
            );
            // Keypad mode delivers arrow and other special keys as single KEY_ codes, which the
            // switch below matches on.
            NCurses.keypad(
                pstdscr,
                true
            );
            NCurses.refresh();
            do {
                // Re-read on every pass, and maxX again on KEY_RESIZE, which wgetch returns after
                // taking the new size. maxY is the last row index.
                int maxX =
                    NCurses.getmaxx(
                        pstdscr
                    );
                int maxY =
                    NCurses.getmaxy(
                        pstdscr
                    ) - 1;
                NCurses.mvprintw(
                    1,
                    0,
                    NCursesKeys.spinnerChars[spinnerPos]
                );
                spinnerPos++;
                // Wraps after the last frame: with 4 frames, index 3 advances to 4, which is
                // greater than 3, so it resets to 0.
                if (
                    spinnerPos
                        >
                    (
                        NCursesKeys.spinnerChars.length
                            -
                        1
                    )
                ) {
                    spinnerPos =
                        0;
                }
                // Clears the rest of row 1 so a shorter frame leaves no dots from a longer one,
                // then parks the cursor at the tracked position before waiting for a key.
                NCurses.clrtoeol();
                NCurses.move(
                    cury,
                    curx
                );
                key =
                    NCurses.wgetch(
                        pstdscr
                    );
                switch (key)
                {
                    // Clears the screen and redraws the header at the new width; only maxX is
                    // re-read here.
                    case NCurses.KEY_RESIZE:
                        maxX =
                            NCurses.getmaxx(
                                pstdscr
                            );
                        NCurses.clear();
                        NCursesKeys.doStaticDraw(
                            maxX,
                            maxY
                        );
                        break;
                    case NCurses.KEY_CODE_ESC:
                        done =
                            1;
                        break;
                    // Up and down change the row and call mvcur from 0, 0; left and right change
                    // the column and use wmove on the screen window.
                    case NCurses.KEY_UP:
                        cury--;
                        NCurses.mvcur(
                            0,
                            0,
                            cury,
                            curx
                        );
                        break;
                    case NCurses.KEY_DOWN:
                        cury++;
                        NCurses.mvcur(
                            0,
                            0,
                            cury,
                            curx
                        );
                        break;
                    case NCurses.KEY_LEFT:
                        curx--;
                        NCurses.wmove(
                            pstdscr,
                            cury,
                            curx
                        );
                        break;
                    case NCurses.KEY_RIGHT:
                        curx++;
                        NCurses.wmove(
                            pstdscr,
                            cury,
                            curx
                        );
                        break;
                    // When the buffer holds more than the caret, its text without the underscore
                    // is written back to the current row ("ab_" shows as "ab"). The row's end is
                    // then cleared and a fresh caret starts on the next line.
                    case NCurses.KEY_CODE_RET:
                        if (buffer.length() > 1) {
                            NCurses.mvaddstr(
                                line,
                                0,
                                buffer.substring(
                                    0,
                                    (buffer.length() - 1)
                                )
                            );
                        }
                        NCurses.clrtoeol();
                        buffer =
                            "_";
                        line++;
                        // The clamp keeps the line on the last row, so further Returns keep
                        // writing on that row.
                        if (line > maxY) {
                            line =
                                maxY;
                        }
                        NCurses.mvaddstr(
                            line,
                            0,
                            buffer
                        );
                        break;
                    // ERR means the half-delay timeout passed with no key; redrawing the header
                    // updates the time about every half second while idle.
                    case NCurses.ERR:
                        NCursesKeys.doStaticDraw(
                            maxX,
                            maxY
                        );
                        break;
                    // Drops the last typed character and re-adds the caret, so "ab_" becomes "a_".
                    // The row is reprinted from column 0 and cleared to its end so that the
                    // removed character disappears.
                    case NCurses.KEY_BACKSPACE:
                        if (buffer.length() > 1) {
                            buffer =
                                (buffer.substring(
                                    0,
                                    (buffer.length() - 2)
                                )
                                 +
                                "_");
                        }
                        NCurses.mvaddstr(
                            line,
                            0,
                            buffer
                        );
                        NCurses.clrtoeol();
                        break;
                    // Any other code is appended as a char: the caret is stripped, the key added
                    // and the caret re-added, so "a_" plus 'b' gives "ab_".
                    default:
                        NCursesKeys.doStaticDraw(
                            maxX,
                            maxY
                        );
                        if (buffer.length() > 0) {
                            buffer =
                                buffer.substring(
                                    0,
                                    (buffer.length() - 1)
                                );
                        }
                        buffer +=
                            Character.toString(
                                (char)key
                            );
                        buffer += "_";
                        NCurses.mvaddstr(
                            line,
                            0,
                            buffer
                        );
                        break;
                }
                NCurses.refresh();
                NCurses.wrefresh(
                    pstdscr
                );
            } while(done == 0);
            // Clears the screen and leaves curses mode with endwin after Escape ends the loop.
            NCurses.clear();
            NCurses.endwin();
        }
        return;
    } // end main(String[])

} // end class NCursesKeys
