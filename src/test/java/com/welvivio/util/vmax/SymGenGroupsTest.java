/*
 * Feeds a canned storage-group listing to SymGenGroups and checks that it reports only groups
 * present as both a _sg and a _LNK name. Prefixes are matched without regard to case, and the
 * lower-case _sg prefix is the one reported. It also checks the five-line printed report and the
 * command line that main builds from a -sid flag.
 */
package com.welvivio.util.vmax;

import static com.welvivio.util.SystemOutCapture.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class SymGenGroupsTest {

	static final String OUT = """
			Symmetrix ID: 000197800397

			          S T O R A G E  G R O U P S

			Name                        Devices
			-------------------------------------------------\r
			app1_sg                           4
			App1_LNK                          4
			db_sg                             2
			web_lnk                           1

			Legend:
			  Devices : number of devices
			Name: app1_sg
			Name: App1_LNK
			Name: db_sg
			Name: web_lnk
			""";

	@Test
	void listsPairsOnly() throws Exception {
		assertEquals("app1", SymGenGroups.generateStorageGroupsVerbose("397", OUT));
		// With App1_LNK gone, app1_sg has no partner and nothing is reported.
		assertEquals("", SymGenGroups.generateStorageGroupsVerbose("397", OUT.replace("App1_LNK", "x")));
		String[] lines = capture(() -> SymGenGroups.generateStorageGroups(OUT)).split("\n");
		assertEquals("# VALID VMAX STORAGE DISCOVERED ", lines[3]);
		assertEquals("397,app1", lines[4]);
		assertEquals(5, lines.length);
		// a lone flag is read as well
		assertTrue(capture(() -> SymGenGroups.main(new String[] { "-sid:555" }))
				.startsWith("# Using: /usr/symcli/bin/symsg -sid 555 list -v"));
	}
}
