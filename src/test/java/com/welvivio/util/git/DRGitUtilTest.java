/*
 * Tests the git helpers against local repositories built with JGit. The cases cover cloning by
 * file URI into the process working directory, and pushing a work tree to a bare repository and
 * cloning it back. They also cover cloning over a dumb HTTP server that demands a password. Output
 * printed by the helpers is captured and searched for revision ids and for the files found under
 * esxl/src. commit writes a file whose content is its own path, stages everything and commits with
 * that path as the message.
 */
package com.welvivio.util.git;

import static com.welvivio.util.SystemOutCapture.capture;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import com.sun.net.httpserver.HttpServer;

@Timeout(60)
class DRGitUtilTest {
	@TempDir
	Path tmp;

	static RevCommit commit(Git git, String file) throws Exception {
		Path p = git.getRepository().getWorkTree().toPath().resolve(file);
		// Parent folders are created first so nested paths such as esxl/src/a.txt can be
		// committed.
		Files.createDirectories(p.getParent());
		Files.writeString(p, file);
		git.add().addFilepattern(".").call();
		return git.commit().setMessage(file).call();
	}

	@Test
	void clonesIntoWorkingDirectoryAndFindsRepo() throws Exception {
		// The nanoTime suffix keeps the name apart from any folder an earlier run left in the
		// working directory, where clone puts its copy.
		String name = "drgit-origin-" + System.nanoTime();
		RevCommit first, second;
		try (Git git = Git.init().setDirectory(tmp.resolve(name).toFile()).call()) {
			first = commit(git, "esxl/src/a.txt");
			second = commit(git, "b.txt");
		}
		// The clone target is the repository's folder name resolved against the working directory.
		Path clone = Path.of(name).toAbsolutePath();
		try {
			DRGitUtil.clone(tmp.resolve(name).toUri().toString());
			assertEquals("b.txt", Files.readString(clone.resolve("b.txt")));
			String shown = capture(() -> DRGitUtil.findRepo(clone.toString()));
			assertTrue(shown.contains("Rev:" + second.getName()), shown);
			// findRepo's listing must show the older commit's id after a tab.
			assertTrue(shown.contains("\tRev:" + first.getName()), shown);
		} finally {
			// Walking in reverse order deletes children before their folders, since File.delete
			// does not remove a non-empty folder.
			try (var files = Files.walk(clone)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	@Test
	void pushesToBareAndClonesBack() throws Exception {
		String bare = Git.init().setBare(true).setDirectory(tmp.resolve("bare.git").toFile()).call().getRepository().getDirectory().toURI().toString();
		File work = tmp.resolve("work").toFile();
		try (Git git = Git.init().setDirectory(work).call()) {
			// Nothing is committed here, yet the clone back lists x.txt, so push must record the
			// work tree's files itself.
			Files.createDirectories(work.toPath().resolve("esxl/src"));
			Files.writeString(work.toPath().resolve("esxl/src/x.txt"), "x");
		}
		DRGitUtil.push(work, bare);
		String shown = capture(() -> DRGitUtil.cloneRepo(bare, tmp.resolve("copy").toString()));
		assertTrue(shown.contains("Found Src...\n\tx.txt"), shown);
	}

	@Test
	void clonesWithCredentials() throws Exception {
		File dir;
		try (Git git = Git.init().setDirectory(tmp.resolve("src").toFile()).call()) {
			RevCommit c = commit(git, "esxl/src/y.txt");
			dir = git.getRepository().getDirectory();
			Files.createDirectories(dir.toPath().resolve("info"));
			// A dumb HTTP client reads info/refs to learn the branches, so the file is written by
			// hand as commit id, tab, full branch name.
			Files.writeString(dir.toPath().resolve("info/refs"), c.getName() + "\t" + git.getRepository().getFullBranch() + "\n");
		}
		// dumb http server that asks for bob / pw
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			// Request paths map directly onto files inside the .git folder.
			File f = new File(dir, x.getRequestURI().getPath());
			// A request without exactly this Basic header for bob:pw gets 401 with a
			// WWW-Authenticate challenge, which prompts the client to send the credentials.
			boolean ok = ("Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes())).equals(x.getRequestHeaders().getFirst("Authorization"));
			if (!ok)
				x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"git\"");
			byte[] b = ok && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			// A length of -1 sends the status with no body, as used for 401 and 404.
			x.sendResponseHeaders(!ok ? 401 : b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null)
				x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
			String shown = capture(() -> DRGitUtil.cloneRepo(url, tmp.resolve("copy").toString(), "bob", "pw"));
			assertTrue(shown.contains("Found Src...\n\ty.txt"), shown);
		} finally {
			http.stop(0);
		}
	}
}
