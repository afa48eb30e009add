package com.welvivio.util.ncurses;

import com.sun.jna.Pointer;

/**
 * <b>Type:</b> NCurses Base UI
 * <br><br>
 * NCurses Base User Interface on which Other UIs can be Constructed.
 * <br><br>
 *
 */
public abstract
class    NCursesBaseUI
extends  NCurses
{

    protected Pointer pwin                         =
        null;

    private   int     pollingTenths                =
        0;

    /**
     * Indexed directly by key code. 1024 slots cover every KEY_* constant, the highest being 411.
     * Slots left null fall through to onKey.
     */
    private   KeyBinding[] boundKeys               =
        new KeyBinding[1024];

    /**
     * A later binding for the same code replaces the earlier one. A key outside 0..1023 throws
     * inside the try, the stack trace is printed, and the binding is dropped.
     */
    protected void bindKey(
        int key,
        KeyBinding keyBinding
    ) {
        try {
            this.boundKeys[key]      =
                keyBinding;
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // end bindKey(int, KeyBinding)

    protected Pointer getWindow() {
        return
            this.pwin;
    } // end getWindow()

    public NCursesBaseUI(
        int pollingTenths
    ) {
        this.pollingTenths    =
            pollingTenths;
    } // end Constructor

    /**
     * abstract doVerticalBlank(int, int)
     * <br><br>
     * Called to Update the Screen
     * <br><br>
     *
     * @param int maxX The Max Number of X Characters
     * @param int maxY The Max Number of Y Characters
     */
    public abstract void doVerticalBlank(
        int maxX,
        int maxY
    );

    /**
     * abstract doStaticDraw(int, int)
     * <br><br>
     * Called to Update the UI Statically.
     * <br><br>
     *
     * @param  int maxX The Max Number of X Characters
     * @param  int maxY The Max Number of Y Characters
     * @return boolean .T. if all is good
     */
    public abstract boolean doStaticDraw(
        int maxX,
        int maxY
    );

    /**
     * abstract doiInitialDraw(int, int)
     * <br><br>
     * Called to Perform the Initial Drawing of the UI
     * <br><br>
     *
     * @param int     maxX The Max Number of X Characters
     * @param int     maxY The Max Number of Y Characters
     * @return boolean .T. if all is good.
     */
    public abstract boolean doiInitialDraw(
        int maxX,
        int maxY
    );

    /**
     * abstract doResizeDraw(int, int)
     * <br><br>
     * Called to Perform Drawing Upon KEY_RESIZE
     * <br><br>
     *
     * @param int maxX The Max Number of X Characters
     * @param int maxY The Max Number of Y Characters
     * @return boolean .T. if all is good.
     */
    public abstract boolean doResizeDraw(
        int maxX,
        int maxY
    );

    /**
     * abstract onKey(int, int, int)
     * <br><br>
     * Called When a Key is Pressed
     * <br><br>
     *
     * @param  int     key  The key that was Pressed
     * @param  int     maxX The Max Number of X Characters
     * @param  int     maxY The Max Number of Y Characters
     * @return boolean .T. if done processing
     */
    public abstract boolean onKey(
        int key,
        int maxX,
        int maxY
    );

    /**
     * abstract onErr(int, int)
     * <br><br>
     * Called When there Is An ERR While Waiting for A Key
     * <br><br>
     *
     * @param int maxX The Max Number of X Characters
     * @param int maxY The Max Number of Y Characters
     * @return boolean .T. if done processing
     */
    public abstract boolean onErr(
        int maxX,
        int maxY
    );

    /**
     * Must run before captureEvents, which uses pwin. halfdelay turns each wait for a key into a
     * poll that returns ERR after pollingTenths tenths of a second, and that ERR is what drives
     * onErr.
     */
    public void allocateWindow() {
        this.pwin             =
            initscr();
        clear();
        noecho();
        cbreak();
        halfdelay(
            this.pollingTenths
        );
    } // end allocateWindow()

    public void captureEvents() {
        int maxX               =
            0;
        int maxY               =
            0;
        boolean finished       =
            false;
        // Makes arrow and function keys arrive as KEY_* codes instead of raw escape sequences.
        this.keypad(
            this.pwin,
            true
        );
        // maxX is the column count and maxY is the last row index. Both are read here and again
        // on each KEY_RESIZE, and passed to every callback in the loop.
        maxX                   =
            this.getmaxx(
                this.pwin
            );
        maxY                   =
            this.getmaxy(
                this.pwin
            ) - 1;
        // The return value is not checked.
        doiInitialDraw(
            maxX,
            maxY
        );
        do {
            // Updates the screen (the spinner in NCursesUI) once each pass, before waiting for a key.
            doVerticalBlank(
                maxX,
                maxY
            );
            int key = this.wgetch(
                this.pwin
            );
            // wgetch returns KEY_RESIZE after ncurses has taken the new size.
            if (key == NCurses.KEY_RESIZE) {
                maxX           =
                    this.getmaxx(
                        this.pwin
                    );
                maxY           =
                    this.getmaxy(
                        this.pwin
                    ) - 1;
            }
            // Non-positive codes (ERR and 0) and unbound keys go to the abstract callbacks.
            // Testing key <= 0 first keeps ERR from indexing the table at -1.
            if (
                key <= 0
                ||
                this.boundKeys[key] == null
            ) {
                switch (key) {
                    case NCurses.ERR:
                        finished =
                            this.onErr(
                                maxX,
                                maxY
                            );
                        break;
                    case NCurses.KEY_RESIZE:
                        finished =
                            this.doResizeDraw(
                                maxX,
                                maxY
                            );
                        break;
                    default:
                        finished =
                            this.onKey(
                                key,
                                maxX,
                                maxY
                            );
                        break;
                }
            } else {
                finished =
                    this.boundKeys[key].onKey(
                        maxX,
                        maxY
                    );
            }
            // Flushes the screen after every event, timeouts included.
            NCurses.refresh();
            NCurses.wrefresh(
                this.pwin
            );
        } while (!finished);
    } // end captureEvents()

    public void clearScreen() {
        NCurses.clear();
    } // end clearScreen()

    /**
     * Blanks the screen before endwin restores the terminal modes, so the last frame does not stay
     * visible.
     */
    public void freeWindow() {
        NCurses.clear();
        NCurses.refresh();
        NCurses.endwin();
    } // end freeWindow()

    /**
     * Returning true ends the loop in captureEvents.
     */
    public interface KeyBinding {

        public boolean onKey(
            int maxX,
            int maxY
        );

    } // end interface KeyBinding

} // end class NCursesBaseUI
