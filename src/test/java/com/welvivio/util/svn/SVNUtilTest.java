package com.welvivio.util.svn;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

@Timeout(60)
class SVNUtilTest {
	@Test
	void addsAndCommitsToFileRepository(@TempDir Path tmp) throws Exception {
		SVNURL repo = SVNRepositoryFactory.createLocalRepository(tmp.resolve("repo").toFile(), true, false);
		File wc = tmp.resolve("wc").toFile();
		SVNClientManager.newInstance().getUpdateClient().doCheckout(repo, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		String url = repo.toString();

		File file = new File(wc, "auto.sql");
		Files.writeString(file.toPath(), "select 1;");
		SVNUtil.addFile(url, file);
		SVNUtil.commitFile(url, file, "add file");
		assertEquals("select 1;", SVNUtil.getLatestFileVersion(url, "/auto.sql"));

		File dir = new File(wc, "src");
		Files.createDirectories(dir.toPath().resolve("sub"));
		Files.writeString(dir.toPath().resolve("a.txt"), "a");
		Files.writeString(dir.toPath().resolve("sub/b.txt"), "b");
		SVNUtil.addDirectory(url, dir);
		SVNUtil.commitDirectory(url, dir, "add dir");
		assertEquals("a", SVNUtil.getLatestFileVersion(url, "/src/a.txt"));
		assertNull(SVNUtil.getLatestFileVersion(url, "/src/sub/b.txt"));
	}
}
