package com.welvivio.util.svn;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepository;
import org.tmatesoft.svn.core.io.ISVNSession;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

@Timeout(60)
class SVNUtilTest {
	/**
	 * Holds sessions made through Counting that have not yet been closed.
	 */
	static Set<SVNRepository> open = new HashSet<>();

	// file:// sessions, kept in open until closed
	static class Counting extends SVNRepositoryFactory {
		Counting() {
			registerRepositoryFactory("^file://.*$", this);
		}

		protected SVNRepository createRepositoryImpl(SVNURL u, ISVNSession s) {
			// The anonymous subclass removes itself from open before the normal close.
			SVNRepository r = new FSRepository(u, s) {
				public void closeSession() {
					open.remove(this);
					super.closeSession();
				}
			};
			open.add(r);
			return r;
		}
	}

	@Test
	void addsAndCommitsToFileRepository(@TempDir Path tmp) throws Exception {
		SVNURL repo = SVNRepositoryFactory.createLocalRepository(tmp.resolve("repo").toFile(), true, false);
		File wc = tmp.resolve("wc").toFile();
		// Both checkouts run before Counting is registered, so their sessions are not counted.
		SVNClientManager.newInstance().getUpdateClient().doCheckout(repo, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		File old = tmp.resolve("old").toFile();
		SVNClientManager.newInstance().getUpdateClient().doCheckout(repo, old, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		new Counting();
		// Read as the commit author, which the last assertion checks on revision 1.
		System.setProperty("SVN_DEFAULT_USER", "ann");
		String url = repo.toString();

		File file = new File(wc, "auto.sql");
		Files.writeString(file.toPath(), "select 1;");
		SVNUtil.addFile(url, file);
		// The first commit yields revision "1", returned as a string.
		assertEquals("1", SVNUtil.commitFile(url, file, "add file"));
		assertEquals("select 1;", SVNUtil.getLatestFileVersion(url, "/auto.sql"));
		// the same name added in a working copy checked out before conflicts
		File clash = new File(old, "auto.sql");
		Files.writeString(clash.toPath(), "select 2;");
		SVNUtil.addFile(url, clash);
		// The older copy lacks the committed auto.sql, so adding the same name there conflicts,
		// and the failed commit returns null.
		assertNull(SVNUtil.commitFile(url, clash, "clash"));

		File dir = new File(wc, "src");
		Files.createDirectories(dir.toPath().resolve("sub"));
		Files.writeString(dir.toPath().resolve("a.txt"), "a");
		Files.writeString(dir.toPath().resolve("sub/b.txt"), "b");
		SVNUtil.addDirectory(url, dir);
		// The directory commit includes its subfolder and becomes revision 2.
		assertEquals("2", SVNUtil.commitDirectory(url, dir, "add dir"));
		assertEquals("a", SVNUtil.getLatestFileVersion(url, "/src/a.txt"));
		// The file in the subfolder is expected to read as null.
		assertNull(SVNUtil.getLatestFileVersion(url, "/src/sub/b.txt"));
		// Checked before the next line, whose own session also goes through Counting.
		assertEquals(0, open.size());
		assertEquals("ann", SVNRepositoryFactory.create(repo).getRevisionPropertyValue(1, "svn:author").getString());
	}
}
