/*
 * Unit checks for DRStringUtil: variable substitution from a Scriptable, quoted-section callbacks,
 * query-string parsing, file-name and suffix helpers, padding and MIME guessing. They also cover
 * the 24-hour clock in getNowLong and that reading files closes them.
 */
package com.welvivio.util.string;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.welvivio.util.script.Scriptable;

class DRStringUtilTest {
	@Test
	void replaceVariablesWithScriptable() {
		Map<String, String> vars = new LinkedHashMap<>(Map.of("dir", "/tmp", "n", "2"));
		// A minimal Scriptable backed by the map, so lookups of unknown names return null.
		Scriptable s = new Scriptable() {
			public Map<String, String> getVariables() { return vars; }
			public String getVariable(String name) { return vars.get(name); }
			public Object getVariableObject(String name) { return vars.get(name); }
		};
		// With the default % delimiters, unknown %other% is left in place.
		assertEquals("/tmp/x2 %other%", DRStringUtil.replaceVariablesWithScriptable("%dir%/x%n% %other%", s));
		// An explicit "$" delimiter replaces $dir$ the same way.
		assertEquals("/tmp-dir", DRStringUtil.replaceVariablesWithScriptable("$dir$-dir", "$", s));
	}

	@Test
	void quotedSections() {
		StringBuilder log = new StringBuilder();
		DRStringUtil.AllQuotedSection all = new DRStringUtil.AllQuotedSection() {
			public char inQuoted(char c) { log.append(c); return Character.toUpperCase(c); }
			public void beginQuoted() { log.append('<'); }
			public void endQuoted() { log.append('>'); }
		};
		// Trace: 'a' passes through, a quote opens, b and c are upper-cased, the next quote
		// closes, d passes, another quote opens, and e is upper-cased. No closing quote follows,
		// so the log is "<bc><e" and the quotes themselves are dropped.
		assertEquals("aBCdE", DRStringUtil.parseStringForQuotedSections("a\"bc\"d\"e", all));
		assertEquals("<bc><e", log.toString());
		assertEquals("none", DRStringUtil.parseStringForQuotedSections("none", all));
		// QuotedSection has a single char mapping, so a method reference serves.
		DRStringUtil.QuotedSection up = Character::toUpperCase;
		assertEquals("x Y z", DRStringUtil.parseStringForQuotedSections("x \"y\" z", up));
	}

	@Test
	void queryOptions() {
		// '+' decodes to a space, while the empty value "e=" and the bare key "f" are dropped.
		assertEquals(Map.of("a", "b c", "d", "4"), DRStringUtil.getHTTPQueryOptions("a=b+c&d=4&e=&f"));
		// Percent escapes are decoded, so %2F becomes '/'.
		assertEquals(Map.of("q", "x/y"), DRStringUtil.getHTTPQueryOptions("q=x%2Fy"));
		assertEquals(Map.of(), DRStringUtil.getHTTPQueryOptions(null));
	}

	@Test
	void namesAndPadding() {
		// Directory parts are removed and only the last name is kept.
		assertEquals("evil.txt", DRStringUtil.cleanFileName("../../etc/evil.txt"));
		// Both ".." and the backslash are removed: "a..\b.txt" becomes "ab.txt".
		assertEquals("ab.txt", DRStringUtil.cleanFileName("a..\\b.txt"));
		assertEquals("c.txt", DRStringUtil.endOfString("a/b/c.txt", "/"));
		// The true flag keeps the separator in the result.
		assertEquals("/c.txt", DRStringUtil.endOfString("a/b/c.txt", "/", true));
		// A trailing separator, or no separator at all, gives null.
		assertNull(DRStringUtil.endOfString("a/b/", "/"));
		assertNull(DRStringUtil.endOfString("abc", "/"));
		assertEquals("007", DRStringUtil.pad(7, '0', 3));
		assertEquals("45", DRStringUtil.pad(45, '0', 2));
		// Longer numbers are cut from the left to the width: 12345 at width 3 gives "345".
		assertEquals("345", DRStringUtil.pad(12345, '0', 3));
		assertEquals("text/html", DRStringUtil.guessMimeType("http://host/dir/index.html"));
		assertEquals("image/png", DRStringUtil.guessMimeType("http://host/p.png"));
		// A URL ending in '/' has no file name, so no MIME type.
		assertNull(DRStringUtil.guessMimeType("http://host/dir/"));
	}

	@Test
	void nowHasTwentyFourHourClock() {
		// Tries every whole-hour offset from -12 to +14, so some zone is in the afternoon at any
		// run time. Only hours of 12 or more are checked, where a 12-hour clock would differ.
		// "%+03d" gives names like "GMT+05:00" and "GMT-12:00".
		for (int o = -12; o <= 14; o++) {
			String zone = String.format("GMT%+03d:00", o);
			int h = java.time.ZonedDateTime.now(java.time.ZoneId.of(zone)).getHour();
			if (h >= 12)
				assertEquals(String.format("%02d", h), DRStringUtil.getNowLong(zone).substring(9, 11), zone);
		}
	}

	@Test
	void readFileToStringClosesFile() throws Exception {
		File f = File.createTempFile("drs", ".txt");
		f.deleteOnExit();
		java.nio.file.Files.writeString(f.toPath(), "a\nb");
		// Counts this process's open descriptors under /proc/self/fd, which needs Linux. After 50
		// reads fewer than 10 may have been added, so each read must close its file.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++)
			assertEquals("a\nb\n", DRStringUtil.readFileToString(f));
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	void readFileToPropertiesMissing() {
		assertThrows(FileNotFoundException.class, () -> DRStringUtil.readFileToProperties("/no/such/file.properties"));
		// A missing path throws FileNotFoundException, and a null File throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> DRStringUtil.readFileToProperties((File) null));
	}
}
