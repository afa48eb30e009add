/*
 * Shows a small jcurses window over a screen cleared in blue, and prints each input character's
 * code at the top left until code 104 is read. NCursesTest is both the window and a listener: main
 * registers it as its own window listener, and each callback writes a one-line report of its event
 * to standard error. Colours come from the NCurses constants, while the jcurses Toolkit does the
 * terminal setup, key reading and shutdown.
 */
package com.welvivio.util.ncurses;

import jcurses.event.ActionEvent;
import jcurses.event.ActionListener;
import jcurses.event.ItemEvent;
import jcurses.event.ItemListener;
import jcurses.event.ValueChangedEvent;
import jcurses.event.ValueChangedListener;
import jcurses.event.WindowEvent;
import jcurses.event.WindowListener;
import jcurses.system.CharColor;
import jcurses.system.InputChar;
import jcurses.system.Toolkit;
import jcurses.widgets.WidgetsConstants;
import jcurses.widgets.Window;

public class NCursesTest
      extends Window
   implements ActionListener,
              ItemListener,
              ValueChangedListener,
              WindowListener,
              WidgetsConstants
{

    /**
     * Builds a window titled "Test" with the given width and height, passing true as the third
     * argument; the result of getRootPanel is not used.
     */
    public NCursesTest(
            final int width,
            final int height
    ) {
        super(width, height, true, "Test");
        this.getRootPanel();
    } // end Constructor

   public static void main(
          final String[] args
   ) {
      // Toolkit is initialized before any clearing or window work and shut down only after the
      // window closes.
      Toolkit.init();
      Toolkit.clearScreen(
          new CharColor(
              NCurses.COLOR_BLUE,
              NCurses.COLOR_BLUE,
              (short) 1
          )
      );
      Window w =
          new NCursesTest(
              28,
              20
          );
      // Registers the window as its own window listener, so window events reach windowChanged.
      w.addListener ((WindowListener) w);
      w.show();
      int code          =
          0;
      // The loop body runs at least once, and code keeps the last value read, so a null read
      // leaves the exit check using the previous code.
      do {
         InputChar inputChar =
             Toolkit
                .readCharacter();
         if(inputChar != null) {
            try {
               code =
                   inputChar
                        .getCode();
               // Written at column 0, row 0 each time, padded to the longest report
               // ("Got[false]:255") so that no part of the previous one is left.
               Toolkit.printString(
                   String.format("%-14s",
                   "Got[" +
                   inputChar
                       .isSpecialCode()
                        +
                   "]:"
                        +
                   code),
                   0,
                   0,
                   new CharColor(
                       NCurses.COLOR_WHITE,
                       NCurses.COLOR_BLACK
                   )
               );

            } catch (Exception e) {
                // A failure while reading or printing one character is reported and the loop goes
                // on.
                e.printStackTrace();
            }
         }
      } while (code != 104);
      w.close();
      Toolkit.shutdown();
   } // end main (String [])

   @Override
   public void actionPerformed(
           ActionEvent actionEvent
   ) {
      // Each listener callback writes one line to standard error, prefixed with the event kind.
      java.lang.System.err
          .println(
              "ActionEvent:"
              +
              actionEvent
                    .toString()
          );
   } // end actionPerformed(ActionEvent)

   @Override
   public void stateChanged(
           ItemEvent itemEvent
   ) {
      java.lang.System.err
          .println(
              "ItemEvent:"
              +
              itemEvent.getId()
              +
              ":"
              +
              itemEvent.getType()
          );

   } // end stateChanged(ItemEvent)

   @Override
   public void valueChanged(
           ValueChangedEvent valueChangedEvent
   ) {
      java.lang.System.err
         .println(
             "ValueChangedEvent:"
             +
             valueChangedEvent
                 .getSource()
                 .toString()
         );
   } // end valueChanged(ValueChangedEvent)

   @Override
   public void windowChanged(
           WindowEvent windowEvent
   ) {
      java.lang.System.err
              .println(
                      "WindowEvent:"
                              +
                              windowEvent
                                      .getType()
              );
   } // end windowChanged(WindowEvent)

   protected void initCurses()
   {
   } // end initCurses()

} // end class NCursesTest
