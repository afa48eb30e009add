/*
 * Builds the same key diagnostic as NCursesKeys on top of NCursesBaseUI's event loop. Fields hold
 * the cursor, current line, spinner index and typed buffer, and KeyBinding objects registered in
 * the constructor handle Escape, Return, the arrows, Backspace and resize. Keys without a binding
 * reach onKey, which appends them to the buffer, and a wgetch timeout reaches onErr, which redraws
 * the header. main runs allocateWindow, then captureEvents until a handler returns true, then
 * freeWindow, and doVerticalBlank draws the spinner and places the cursor before each key read.
 */
package com.welvivio.util.ncurses;

import com.welvivio.util.string.DRStringUtil;

public class NCursesUI extends NCursesBaseUI {

    /**
     * Cursor column and row, starting on row 2 below the header and spinner rows; doVerticalBlank
     * moves the cursor here on each pass.
     */
    int curx                   =
        0;
    int cury                   =
        2;
    /**
     * Line counter advanced by Return and clamped to maxY together with cury.
     */
    int line                   =
        2;
    /**
     * Index of the spinner frame to draw next, kept in 0 to 3 by doVerticalBlank.
     */
    int spinner                =
        0;
    /**
     * Typed text of the current row; unlike NCursesKeys it carries no caret marker.
     */
    String buffer              =
        "";
    String message             =
        "NCurses UI";

    static String[] spinnerChars =
        new String[] {
            "Working",
            "Working.",
            "Working..",
            "Working..."
        };

    /**
     * Returning true ends the captureEvents loop, so Escape quits.
     */
    NCursesBaseUI.KeyBinding escapeKey =
        new NCursesBaseUI.KeyBinding (
        ) {
            @Override
            public boolean onKey(
                int maxX,
                int maxY
            ) {
                return
                    true;
            } // end onKey(int, int)
        };

    /**
     * Redraws the header using the new size, which captureEvents reads on KEY_RESIZE.
     */
    NCursesBaseUI.KeyBinding resizeKey =
        new NCursesBaseUI.KeyBinding (
        ) {
            @Override
            public boolean onKey(
                int maxX,
                int maxY
            ) {
                NCurses
                    .clear();
                NCursesUI.this
                    .doStaticDraw(
                        maxX,
                        maxY
                    );
                return
                    false;
            } // end onKey(int, int)
        };

    /**
     * With buffer "abc" and curx 3, one press leaves "ab" and curx 2; on an empty buffer only the
     * reprint and clear happen.
     */
    NCursesBaseUI.KeyBinding backspaceKey =
        new NCursesBaseUI.KeyBinding (
        ) {
            @Override
            public boolean onKey(
                int maxX,
                int maxY
            ) {
                // Trims the last character and moves the column back one. It then reprints the row
                // from column 0 and clears the rest of it so the dropped character disappears.
                if (NCursesUI.this.buffer.length() > 0) {
                    NCursesUI.this.buffer =
                        NCursesUI.this.buffer.substring(
                            0,
                            (NCursesUI.this.buffer.length() - 1)
                        );
                    NCursesUI.this.curx--;
                }
                NCurses.mvaddstr(
                    NCursesUI.this.cury,
                    0,
                    NCursesUI.this.buffer
                );
                NCurses.clrtoeol();
                return
                    false;
            } // end onKey(int, int)
        };

    /**
     * Right and left change only curx and move the window's cursor with wmove; the buffer is left
     * as it is.
     */
    NCursesBaseUI.KeyBinding rightKey =
        new NCursesBaseUI.KeyBinding (
        ) {
            @Override
            public boolean onKey(
                int maxX,
                int maxY
            ) {
                NCursesUI.this.curx++;
                NCurses.wmove(
                    NCursesUI.this.getWindow(),
                    NCursesUI.this.cury,
                    NCursesUI.this.curx
                );
                return
                    false;
            } // end onKey(int, int)
        };

    NCursesBaseUI.KeyBinding leftKey =
        new NCursesBaseUI.KeyBinding (
        ) {
            @Override
            public boolean onKey(
                int maxX,
                int maxY
            ) {
                NCursesUI.this.curx--;
                NCurses.wmove(
                    NCursesUI.this.getWindow(),
                    NCursesUI.this.cury,
                    NCursesUI.this.curx
                );
                return
                    false;
            } // end onKey(int, int)
        };

    /**
     * Up and down change cury and move the physical cursor with mvcur from 0, 0; doVerticalBlank
     * places the cursor at the same spot again on the next pass.
     */
    NCursesBaseUI.KeyBinding upKey =
        new NCursesBaseUI.KeyBinding (
        ) {
            @Override
            public boolean onKey(
                int maxX,
                int maxY
            ) {
                NCursesUI.this.cury--;
                NCurses.mvcur(
                     0,
                     0,
                     NCursesUI.this.cury,
                     NCursesUI.this.curx
                );
                return
                     false;
            } // end onKey(int, int)
        };

    NCursesBaseUI.KeyBinding downKey =
        new NCursesBaseUI.KeyBinding (
        ) {
            @Override
            public boolean onKey(
                     int maxX,
                     int maxY
            ) {
                NCursesUI.this.cury++;
                NCurses.mvcur(
                      0,
                      0,
                      NCursesUI.this.cury,
                      NCursesUI.this.curx
                );
                return
                     false;
            } // end onKey(int, int)
        };

    NCursesBaseUI.KeyBinding enterKey
        = new NCursesBaseUI.KeyBinding (
     ) {
            @Override
            public boolean onKey(
                int maxX,
                int maxY
            ) {
                // Reprints the current line when the buffer is longer than one.
                if (NCursesUI.this.buffer.length() > 1) {
                    NCurses.mvaddstr(
                        NCursesUI.this.line,
                        0,
                        NCursesUI.this.buffer
                    );
                }
                NCurses
                    .clrtoeol();
                NCursesUI.this.buffer =
                    "";
                NCursesUI.this
                    .line++;
                NCursesUI.this
                    .curx =
                        0;
                NCursesUI.this
                    .cury++;
                if (
                    NCursesUI.this.line
                        >
                    maxY
                ) {
                    NCursesUI.this.line =
                        maxY;
                    NCursesUI.this.cury =
                        maxY;
                }
                NCurses.mvaddstr(
                    NCursesUI.this.cury,
                    NCursesUI.this.curx,
                    NCursesUI.this.buffer
                );
                return
                    false;
            } // end onKey(int, int)
        };

    /**
     * A 5-tenths polling delay makes onErr fire after half a second without a key. Bindings go
     * into the base class's table indexed by key code: 27, 10, and KEY_ values up to KEY_RESIZE at
     * 410, all within its 1024 slots.
     */
    public NCursesUI (
        ) {
        super(
            5
        );
        this.bindKey(
            NCurses.KEY_CODE_ESC,
            this.escapeKey
        );
        this.bindKey(
            NCurses.KEY_CODE_RET,
            this.enterKey
        );
        this.bindKey(
            NCurses.KEY_UP,
            this.upKey
        );
        this.bindKey(
            NCurses.KEY_DOWN,
            this.downKey
        );
        this.bindKey(
            NCurses.KEY_LEFT,
            this.leftKey
        );
        this.bindKey(
            NCurses.KEY_RIGHT,
            this.rightKey
        );
        this.bindKey(
            NCurses.KEY_BACKSPACE,
            this.backspaceKey
        );
        // With KEY_RESIZE bound, captureEvents hands resizes to resizeKey, not to doResizeDraw.
        this.bindKey(
            NCurses.KEY_RESIZE,
            this.resizeKey
        );
    } // end Default Constructor

    /**
     * Draws the same header as NCursesKeys, but returns false, and the callers here ignore the
     * result. The 10-character message starts at column 70 when maxX is 80.
     */
    public boolean doStaticDraw(
        int maxX,
        int maxY
    ) {
        boolean finished =
            false;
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
            (maxX - this.message.length()),
            this.message
        );
        return
            finished;
    } // end doStaticDraw(int, int)

    /**
     * The order matters: allocateWindow sets the window pointer, captureEvents uses it until
     * Escape, and freeWindow restores the terminal.
     */
    public static void main(
        String[] args
    ) {
        NCursesUI instance       =
            new NCursesUI();
        if (instance != null) {
            instance.allocateWindow();
            instance.captureEvents();
            instance.freeWindow();
        }
        return;
    } // end main(String[])

    /**
     * Draws nothing up front; the header first appears on a timeout, an unbound key or a resize.
     */
    @Override
    public boolean doiInitialDraw(
        int maxX,
        int maxY
    ) {
        return
            false;
    } // end doiInitialDraw(int, int)

    /**
     * Reached from captureEvents only for KEY_RESIZE without a binding; it clears the screen and
     * redraws the header.
     */
    @Override
    public boolean doResizeDraw(
        int maxX,
        int maxY
    ) {
        clear();
        this.doStaticDraw(
            maxX,
            maxY
        );
        return
            false;
    } // end doResizeDraw(int, int)

    /**
     * The header is redrawn first, so the time also updates on each typed key.
     */
    @Override
    public boolean onKey(
        int key,
        int maxX,
        int maxY
    ) {
        boolean finished =
            false;
        this.doStaticDraw(
            maxX,
            maxY
        );
        // Appends the code as a char, reprints the whole buffer from column 0, then moves the
        // column one to the right. Returns false, so the loop continues.
        this.buffer +=
            Character.toString(
                (char)key
            );
        NCurses.mvaddstr(
            this.cury,
            0,
            this.buffer
        );
        this.curx++;
        return
            finished;
    } // end onKey(int, int, int)

    /**
     * Called on ERR, the half-delay timeout; returning false keeps the loop polling.
     */
    @Override
    public boolean onErr(
        int maxX,
        int maxY
    ) {
        this.doStaticDraw(
            maxX,
            maxY
        );
        return
            false;
    } // end onErr(int, int)

    /**
     * Runs before every key read: draws the next frame on row 1, clears what a longer frame left,
     * and returns the cursor to curx, cury so typed text lands there. Index 3 advances to 4, which
     * exceeds 3, and wraps to 0.
     */
    @Override
    public void doVerticalBlank(
        int maxX,
        int maxY
    ) {
        NCurses.mvprintw(
            1,
            0,
            NCursesUI.spinnerChars[this.spinner]
        );
        this.spinner++;
        if (
            this.spinner
                >
            (
                NCursesUI.spinnerChars.length
                    -
                1
            )
        ) {
            this.spinner =
                0;
        }
        NCurses.clrtoeol();
        NCurses.move(
            this.cury,
            this.curx
        );
        return;
    } // end doVerticalBlank(int, int)

} // end class NCursesUI
