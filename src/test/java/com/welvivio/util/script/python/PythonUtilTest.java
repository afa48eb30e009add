/*
 * Writes a small Python package into a temp folder and checks PythonUtil.executeScript and
 * retrieveModuleClassImports. Inputs go in as a string map. Outputs come back in a map whose keys
 * name the script variables to fetch, and the asserted values show how each Python type is
 * rendered as text.
 */
package com.welvivio.util.script.python;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(120)
class PythonUtilTest {

	/**
	 * Static, so all tests share one folder filled once by modules().
	 */
	@TempDir
	static Path mods;

	@BeforeAll
	static void modules() throws Exception {
		Path pkg = Files.createDirectories(mods.resolve("pkg"));
		// An empty __init__.py makes pkg importable as a package.
		Files.writeString(pkg.resolve("__init__.py"), "");
		Files.writeString(pkg.resolve("Greeter.py"), "class Greeter:\n    def hi(self, n):\n        return 'hi ' + n\n");
		Files.writeString(pkg.resolve("helper.py"), "def f():\n    return 1\n");
	}

	/**
	 * Every requested name starts as "", so a variable the script never sets stays "".
	 */
	static Map<String, String> outs(String... names) {
		Map<String, String> m = new HashMap<String, String>();
		for (String n : names) {
			m.put(n, "");
		}
		return m;
	}

	@Test
	void inputsToNumberAndString() {
		Map<String, String> out = outs("n", "t", "d", "missing");
		PythonUtil.executeScript("n = int(a) * 2\nt = s.upper()\nd = {'k': s}", Map.of("a", "21", "s", "ab"), out);
		// The integer 42 is expected as "42.0", the dict in Python repr form, and the unset name
		// as "".
		assertEquals(Map.of("n", "42.0", "t", "AB", "d", "{'k': 'ab'}", "missing", ""), out);
	}

	@Test
	void modulePathWithListOutput() {
		Map<String, String> out = outs("l", "n", "t", "d", "p", "e");
		PythonUtil.executeScript(new String[] { mods.toString() }, "from pkg.Greeter import Greeter\nl = [Greeter().hi(s), 'x', 2]\n"
				+ "n = 1.5\nt = s\nd = {'k': s}\np = (1, s)\ne = None", Map.of("s", "bob"), out);
		// The list is expected comma-joined without brackets. The float, tuple and None appear as
		// their Python text.
		assertEquals(Map.of("l", "hi bob,x,2", "n", "1.5", "t", "bob", "d", "{'k': 'bob'}", "p", "(1, 'bob')", "e", "None"), out);
	}

	@Test
	void moduleClassImports() {
		// Expected lines are an import of sys, of the package, and one from-import for Greeter,
		// each ended by CRLF; helper.py adds no line.
		assertEquals("import sys\r\nimport pkg\r\nfrom pkg import Greeter\r\n",
				PythonUtil.retrieveModuleClassImports(mods.toString()));
	}
}
