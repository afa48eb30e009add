/*
 * Binds the native ncurses library through JNA direct mapping and exposes its colour numbers,
 * attribute masks, key codes and a set of static native functions. The first static block
 * registers the class's native methods against the loaded library, then points COLOR_PAIRS at the
 * library's global of that name so the accessor reads it live. The attribute masks are then
 * computed in a second static block. Subclasses call these statics to set up the screen (initscr,
 * cbreak, noecho, halfdelay, keypad), draw, read keys with wgetch and finally restore the terminal
 * with endwin.
 */
package com.welvivio.util.ncurses;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * Class NCurses - Util Library for Native NCurses Library Access
 * <br><br>
 *
 */
public abstract class NCurses {

    /**
     * Loaded once during class initialization. It is declared above the static block because
     * static initializers run in textual order, and the block needs it already set.
     */
    private static final NativeLibrary LIBRARY =
        NativeLibrary.getInstance(
            "ncurses"
        );

    /**
     * After setPointer below, this reference reads straight from the library's COLOR_PAIRS global
     * instead of from memory of its own.
     */
    private static final IntByReference COLOR_PAIRS =
        new IntByReference();

    static {
        // Binds the native methods declared in this class to the library as part of class
        // initialization, so it has run before any native call here can be made.
        Native
            .register(
                NCurses.LIBRARY
        );
        // Points the reference at the library global's address, so getValue returns whatever the
        // library holds at the moment of the read, not a copy taken here.
        NCurses.COLOR_PAIRS
            .setPointer(
                NCurses.LIBRARY
                    .getGlobalVariableAddress(
                        "COLOR_PAIRS"
                    )
            );
    }

    /**
     * Colour numbers 0 through 7, typed as short to match the init_pair parameters.
     */
    public static final short COLOR_BLACK = 0;
    public static final short COLOR_RED = 1;
    public static final short COLOR_GREEN = 2;
    public static final short COLOR_YELLOW = 3;
    public static final short COLOR_BLUE = 4;
    public static final short COLOR_MAGENTA = 5;
    public static final short COLOR_CYAN = 6;
    public static final short COLOR_WHITE = 7;

    /**
     * Apart from A_NORMAL, these attribute masks are blank finals, assigned in the static block
     * further down.
     */
    public static final int A_NORMAL = 0;
    public static final int A_STANDOUT;
    public static final int A_UNDERLINE;
    public static final int A_REVERSE;
    public static final int A_BLINK;
    public static final int A_DIM;
    public static final int A_BOLD;
    public static final int A_PROTECT;
    public static final int A_INVIS;
    public static final int A_ALTCHARSET;
    public static final int A_CHARTEXT;

    /**
     * The leading zero makes these octal literals: 0400 is 256, KEY_MIN 0401 is 257, KEY_RESIZE
     * 0632 is 410 and the largest, KEY_EVENT 0633, is 411.
     */
    public static final int KEY_CODE_YES = 0400;

    public static final int KEY_MIN = 0401;
    public static final int KEY_BREAK = 0401;
    /**
     * These two sit out of numeric order, between 0401 and 0402, so the values do not follow line
     * order.
     */
    public static final int KEY_SRESET = 0530;
    public static final int KEY_RESET = 0531;
    public static final int KEY_DOWN = 0402;
    public static final int KEY_UP = 0403;
    public static final int KEY_LEFT = 0404;
    public static final int KEY_RIGHT = 0405;
    public static final int KEY_HOME = 0406;
    public static final int KEY_BACKSPACE = 0407;
    public static final int KEY_F0 = 0410;
    public static final int KEY_DL = 0510;
    public static final int KEY_IL = 0511;
    public static final int KEY_DC = 0512;
    public static final int KEY_IC = 0513;
    public static final int KEY_EIC = 0514;
    public static final int KEY_CLEAR = 0515;
    public static final int KEY_EOS = 0516;
    public static final int KEY_EOL = 0517;
    public static final int KEY_SF = 0520;
    public static final int KEY_SR = 0521;
    public static final int KEY_NPAGE = 0522;
    public static final int KEY_PPAGE = 0523;
    public static final int KEY_STAB = 0524;
    public static final int KEY_CTAB = 0525;
    public static final int KEY_CATAB = 0526;
    public static final int KEY_ENTER = 0527;
    public static final int KEY_PRINT = 0532;
    public static final int KEY_LL = 0533;
    public static final int KEY_A1 = 0534;
    public static final int KEY_A3 = 0535;
    public static final int KEY_B2 = 0536;
    public static final int KEY_C1 = 0537;
    public static final int KEY_C3 = 0540;
    public static final int KEY_BTAB = 0541;
    public static final int KEY_BEG = 0542;
    public static final int KEY_CANCEL = 0543;
    public static final int KEY_CLOSE = 0544;
    public static final int KEY_COMMAND = 0545;
    public static final int KEY_COPY = 0546;
    public static final int KEY_CREATE = 0547;
    public static final int KEY_END = 0550;
    public static final int KEY_EXIT = 0551;
    public static final int KEY_FIND = 0552;
    public static final int KEY_HELP = 0553;
    public static final int KEY_MARK = 0554;
    public static final int KEY_MESSAGE = 0555;
    public static final int KEY_MOVE = 0556;
    public static final int KEY_NEXT = 0557;
    public static final int KEY_OPEN = 0560;
    public static final int KEY_OPTIONS = 0561;
    public static final int KEY_PREVIOUS = 0562;
    public static final int KEY_REDO = 0563;
    public static final int KEY_REFERENCE = 0564;
    public static final int KEY_REFRESH = 0565;
    public static final int KEY_REPLACE = 0566;
    public static final int KEY_RESTART = 0567;
    public static final int KEY_RESUME = 0570;
    public static final int KEY_SAVE = 0571;
    public static final int KEY_SBEG = 0572;
    public static final int KEY_SCANCEL = 0573;
    public static final int KEY_SCOMMAND = 0574;
    public static final int KEY_SCOPY = 0575;
    public static final int KEY_SCREATE = 0576;
    public static final int KEY_SDC = 0577;
    public static final int KEY_SDL = 0600;
    public static final int KEY_SELECT = 0601;
    public static final int KEY_SEND = 0602;
    public static final int KEY_SEOL = 0603;
    public static final int KEY_SEXIT = 0604;
    public static final int KEY_SFIND = 0605;
    public static final int KEY_SHELP = 0606;
    public static final int KEY_SHOME = 0607;
    public static final int KEY_SIC = 0610;
    public static final int KEY_SLEFT = 0611;
    public static final int KEY_SMESSAGE = 0612;
    public static final int KEY_SMOVE = 0613;
    public static final int KEY_SNEXT = 0614;
    public static final int KEY_SOPTIONS = 0615;
    public static final int KEY_SPREVIOUS = 0616;
    public static final int KEY_SPRINT = 0617;
    public static final int KEY_SREDO = 0620;
    public static final int KEY_SREPLACE = 0621;
    public static final int KEY_SRIGHT = 0622;
    public static final int KEY_SRSUME = 0623;
    public static final int KEY_SSAVE = 0624;
    public static final int KEY_SSUSPEND = 0625;
    public static final int KEY_SUNDO = 0626;
    public static final int KEY_SUSPEND = 0627;
    public static final int KEY_UNDO = 0630;
    public static final int KEY_MOUSE = 0631;
    public static final int KEY_RESIZE = 0632;
    public static final int KEY_EVENT = 0633;

    /**
     * Plain decimal, unlike the octal codes above: 27 is the ASCII escape byte and 10 the ASCII
     * line feed.
     */
    public static final int KEY_CODE_ESC = 27;
    public static final int KEY_CODE_RET = 10;

    /**
     * Each call below adds this once to its shift argument and NCURSES_BITS adds it again, so
     * every mask except A_CHARTEXT ends up shifted by its offset plus 16.
     */
    private static final int NCURSES_ATTR_SHIFT = 8;

    static {
        // Worked value: 0 + 8 is passed, NCURSES_BITS adds 8 more, so A_STANDOUT is 1 << 16 =
        // 65536; the next masks follow at 1 << 17, 1 << 18 and so on by offset.
        A_STANDOUT =
            NCURSES_BITS(
                1,
                (0 + NCURSES_ATTR_SHIFT)
            );
        A_UNDERLINE =
            NCURSES_BITS(
                1,
                (1 + NCURSES_ATTR_SHIFT)
            );
        A_REVERSE =
            NCURSES_BITS(
                1,
                (2 + NCURSES_ATTR_SHIFT)
            );
        A_BLINK=
            NCURSES_BITS(
                1,
                (3 + NCURSES_ATTR_SHIFT)
            );
        A_DIM=
            NCURSES_BITS(
                1,
                (4 + NCURSES_ATTR_SHIFT)
            );
        A_BOLD =
            NCURSES_BITS(
                1,
                (5 + NCURSES_ATTR_SHIFT)
            );
        // Offsets here run 8, 7, 6 for A_PROTECT, A_INVIS and A_ALTCHARSET, giving 1 << 24, 1 <<
        // 23 and 1 << 22.
        A_PROTECT =
            NCURSES_BITS(
                1,
                (8 + NCURSES_ATTR_SHIFT)
            );
        A_INVIS =
            NCURSES_BITS(
                1,
                (7 + NCURSES_ATTR_SHIFT)
            );
        A_ALTCHARSET =
            NCURSES_BITS(
                1,
                (6 + NCURSES_ATTR_SHIFT)
            );
        // Only the 8 added inside NCURSES_BITS applies here, so this is (1 << 8) - 1 = 255, a mask
        // of the low eight bits.
        A_CHARTEXT =
            (
                NCURSES_BITS(
                    1,
                    0
                )
                -
                1
            );
    }

    // Value Returned from Native Calls on Error.
    public static final int ERR = -1;

    //
    // @param int mask The Value to Shift
    // @param int shift The Bit Offset, Added to NCURSES_ATTR_SHIFT
    // @return int bit
    //
    private static int NCURSES_BITS(
        int    mask,
        int shift
    ) {
        // Shifts mask left by shift plus NCURSES_ATTR_SHIFT: mask 1 with shift 8 gives 1 << 16.
        // Java uses only the low five bits of an int shift count, so a total of 32 or more would
        // wrap around.
        return
            (mask << (shift + NCURSES_ATTR_SHIFT));
    }

    /**
     * Reads the global through the pointer set in the static block, so each call returns the
     * library's current value rather than one cached at class load.
     */
    public static int COLOR_PAIRS() {
        return
            NCurses.COLOR_PAIRS
                .getValue();
    }
    /**
     * These natives have no Java bodies; JNA supplies each one by matching its name in the library
     * once register has run.
     */
    public static native boolean has_colors();
    public static native int start_color();
    public static native int init_pair(
        short pair,
        short foreground,
        short background
    );
    public static native int COLOR_PAIR(
        int color_pair
    );
    public static native int attron(
        int attrs
    );
    public static native int attroff(
        int attrs
    );
    public static native int attrset(
        int attrs
    );
    /**
     * Returns the screen window pointer that keypad, getmaxx, getmaxy, wgetch and wrefresh take as
     * their first argument.
     */
    public static native Pointer initscr();
    public static native int cbreak();
    public static native int noecho();
    public static native int keypad(
        Pointer pStdScr,
        boolean  enable
    );
    /**
     * getmaxx and getmaxy give the column and row counts; callers subtract 1 from getmaxy to get
     * the last row index.
     */
    public static native int getmaxx(
        Pointer pWin
    );
    public static native int getmaxy(
        Pointer pWin
    );
    /**
     * Once halfdelay is set, this returns ERR when no key arrives within the timeout, and the
     * callers use that as a tick to redraw.
     */
    public static native int wgetch(
        Pointer pStdScr
    );
    public static native int halfdelay(
        int tenths
    );
    public static native int endwin();
    public static native int move(
        int y,
        int x
    );
    public static native int wmove(
        Pointer pwin,
        int y,
        int x
    );
    /**
     * Moves the physical cursor from the old position to the new one; the callers here pass 0, 0
     * as the old position.
     */
    public static native int mvcur(
        int oldY,
        int oldX,
        int newY,
        int newX
    );
    public static native int clear();
    public static native int erase();
    /**
     * msg goes to the native call as its format argument, while mvaddstr below writes str as
     * given.
     */
    public static native int mvprintw(
        int y,
        int x,
        String msg
    );
    public static native int mvaddstr(
        int y,
        int x,
        String str
    );
    public static native int printw(
        String msg
    );
    public static native int refresh();
    public static native int wrefresh(
        Pointer pwin
    );
    public static native int scrl(
        int lines
    );
    public static native int scrollok(
        Pointer pwin,
        boolean scrollOK
    );
    public static native int scroll(
        Pointer pwin
    );
    public static native int wscrl(
        Pointer pwin,
        int lines
    );
    public static native int getch();
    public static native int clrtoeol();
    public static native int wclrtoeol(
        Pointer pwin
    );
}
// end class NCurses
