/*
 * Runs three terminal programs in a detached tmux session on a private socket and drives them with
 * send-keys, checking the captured screen text and cursor. Each program starts in a fresh JVM on
 * the test class path. After it exits, the shell prints ENDED with its exit status and sleeps, so
 * the pane stays readable. The tmux server is killed after each test. screen polls because the
 * programs redraw on their own schedule.
 */
package com.welvivio.util.ncurses;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class NCursesProgramsTest {

	/**
	 * The pid in the socket name keeps test JVMs running at the same time from sharing a tmux
	 * server.
	 */
	static final String SOCKET = "i8-ncurses-" + ProcessHandle.current().pid();

	static String tmux(String... args) throws Exception {
		// -L selects the named socket, so these calls never touch the user's default tmux server.
		List<String> cmd = new ArrayList<>(List.of("tmux", "-L", SOCKET));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// Output is read to the end before waiting, so tmux cannot stall on a full pipe.
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		return out;
	}

	static void start(Class<?> program) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// The window is 100 by 30; the java path and class path are single-quoted for the shell
		// that tmux runs.
		tmux("new-session", "-d", "-x", "100", "-y", "30", "'" + java + "' -cp '" + System.getProperty("java.class.path")
			+ "' " + program.getName() + "; echo ENDED=$?; sleep 30");
	}

	/** Polls until the screen rows, then the cursor "x,y", satisfy the check; fails after 15 seconds. */
	static String[] screen(Predicate<String[]> check) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
		String[] rows;
		do {
			// ";" chains a second tmux command into one call, so the last row is the cursor
			// position as "x,y".
			rows = tmux("capture-pane", "-p", ";", "display", "-p", "#{cursor_x},#{cursor_y}").split("\n");
			if (check.test(rows))
				return rows;
			Thread.sleep(100);
		} while (System.nanoTime() < end);
		fail("screen never matched:\n" + String.join("\n", rows));
		return rows;
	}

	static String[] shows(String text) throws Exception {
		return screen(rows -> String.join("\n", rows).contains(text));
	}

	@AfterEach
	void killServer() throws Exception {
		tmux("kill-server");
	}

	@Test
	void lineEditorShowsHeaderSpinnerAndEditsRowsUntilEscape() throws Exception {
		start(NCursesUI.class);
		// Row 0 is the header with the time and title, and row 1 is the spinner line.
		String[] rows = screen(r -> r[0].contains("TIME:") && r[1].startsWith("Working"));
		assertTrue(rows[0].endsWith("NCurses UI"));
		// "abc", backspace, "d" gives "abd"; "z" then backspace leaves row 4 empty.
		tmux("send-keys", "abc", "BSpace", "d", "Enter", "50% done", "Enter", "z", "BSpace");
		screen(r -> r[2].equals("abd") && r[3].equals("50% done") && r[4].isEmpty());
		tmux("send-keys", "Up", "Right", "Right");
		// Up moves from row 4 to row 3 and two Rights move to column 2, hence "2,3".
		screen(r -> r[r.length - 1].equals("2,3"));
		tmux("resize-window", "-x", "120");
		// After widening, the header is redrawn across all 120 columns and still ends with the
		// title.
		screen(r -> r[0].endsWith("NCurses UI") && r[0].length() == 120);
		tmux("send-keys", "Escape");
		shows("ENDED=0");
	}

	@Test
	void keyDiagnosticsEditWithMarkerUntilEscape() throws Exception {
		start(NCursesKeys.class);
		shows("Working");
		tmux("send-keys", "ab", "BSpace", "c", "Enter", "50% done");
		// The trailing underscore is the program's cursor marker after the typed text.
		screen(r -> r[2].equals("ac") && r[3].equals("50% done_") && r[0].endsWith("My Message"));
		tmux("resize-window", "-x", "120");
		// A single "My" after resizing shows the old header was cleared rather than drawn twice.
		screen(r -> r[0].length() == 120 && r[0].indexOf("My") == r[0].lastIndexOf("My"));
		tmux("send-keys", "Escape");
		shows("ENDED=0");
	}

	@Test
	void jcursesWindowReportsEachKeyUntilH() throws Exception {
		start(NCursesTest.class);
		shows("-Test");
		tmux("send-keys", "d");
		// Each key is reported as Got[flag]:code; 'd' is 100, 'a' is 97, and Up gives 259 with the
		// flag true.
		shows("Got[false]:100");
		tmux("send-keys", "a");
		screen(r -> r[0].trim().equals("Got[false]:97"));
		tmux("send-keys", "Up");
		shows("Got[true]:259");
		// 'h' ends this program.
		tmux("send-keys", "h");
		shows("ENDED=0");
	}
}
