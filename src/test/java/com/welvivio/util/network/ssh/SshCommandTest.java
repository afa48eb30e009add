package com.welvivio.util.network.ssh;

import static org.junit.jupiter.api.Assertions.*;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets at most 120 seconds.
 */
@Timeout(120)
class SshCommandTest {
	/**
	 * Absolute paths rather than the temp dir, because the tests expect SshCommand to find the
	 * key, known_hosts and remote script here.
	 */
	static final Path SSH = Path.of("/dst/home/svcacct/.ssh"), SRC = Path.of("/dst/home/svcacct/dstautomation/src");
	static SshServer sshd;
	@TempDir
	static Path tmp;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(SSH);
		Files.createDirectories(SRC);
		// This is the file the main test expects to be copied from the build host; its text is
		// asserted there.
		Files.writeString(SRC.resolve("ifsfindssh.esxl"), "remote script\n");
		KeyPair kp = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		kp.writePrivateKey(SSH.resolve("id_rsa").toString());
		kp.writePublicKey(SSH.resolve("id_rsa.pub").toString(), "svcacct");
		// The public key is read back from the written .pub file so the authenticator compares
		// against exactly what the client holds.
		PublicKey user = AuthorizedKeyEntry.parseAuthorizedKeyEntry(Files.readString(SSH.resolve("id_rsa.pub")).trim())
				.resolvePublicKey(null, PublicKeyEntryResolver.IGNORING);
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Fixed at 22 because SshCommand is constructed with only a host and user, no port.
		sshd.setPort(22);
		// The host key is generated into the temp dir and read back below for known_hosts.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey")));
		// Accepts any user name whose offered key equals the generated one.
		sshd.setPublickeyAuthenticator((u, k, s) -> KeyUtils.compareKeys(k, user));
		ScpCommandFactory scp = new ScpCommandFactory.Builder().withDelegate(ProcessShellCommandFactory.INSTANCE).build();
		// like OpenSSH's shell, collapse the double space of "scp  -t", which sshd-scp cannot parse
		sshd.setCommandFactory((ch, cmd) -> scp.createCommand(ch, cmd.replaceAll(" +", " ")));
		sshd.start();
		String hostKey = PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
		Files.writeString(SSH.resolve("known_hosts"), "127.0.0.1,build-host.example " + hostKey + "\n");
	}

	@AfterAll
	static void stop() throws Exception {
		sshd.stop(true);
	}

	@Test
	void executesCommands() {
		assertEquals("hi\n", new SshCommand("127.0.0.1", "svcacct").executeCommand("echo hi"));
		// Each command's output is followed by an extra newline: "a\n" plus "\n", then "b\n" plus
		// "\n".
		assertEquals("a\n\nb\n\n", new SshCommand("127.0.0.1", "svcacct").executeCommand(new String[] { "echo a", "echo b" }));
		// localhost is not in known_hosts: the non-interactive SshUser refuses the host key
		assertEquals("", new SshCommand("localhost", "svcacct").executeCommand("echo hi"));
	}

	@Test
	void waitsForQuietCommandAndLeavesStderrOpen() {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf));
		try {
			// The command prints nothing for three seconds, and the call must still wait and
			// return "done\n".
			assertEquals("done\n", new SshCommand("127.0.0.1", "svcacct").executeCommand("sleep 3; echo done"));
			// Printing after the call proves System.err was not closed by it, since the text must
			// reach buf.
			System.err.print("open");
		} finally {
			System.setErr(err);
		}
		assertTrue(buf.toString().endsWith("open"), buf.toString());
	}

	@Test
	void copiesBothWays() throws Exception {
		Path local = Files.createDirectories(tmp.resolve("local")), remote = Files.createDirectories(tmp.resolve("remote"));
		Files.writeString(local.resolve("f.txt"), "file body");
		// The first overload copies the named file from the local directory, and the byte overload
		// writes its array as g.txt.
		new SshCommand("127.0.0.1", "svcacct").copyLocalToRemote(local.toString(), remote.toString(), "f.txt");
		new SshCommand("127.0.0.1", "svcacct").copyLocalToRemote("byte body".getBytes(), remote.toString(), "g.txt");
		assertEquals("file body", Files.readString(remote.resolve("f.txt")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new SshCommand("127.0.0.1", "svcacct").copyRemoteToLocal(remote.toString(), out, "f.txt");
		assertEquals("file body", out.toString());
		Path back = Files.createDirectories(tmp.resolve("back"));
		new SshCommand("127.0.0.1", "svcacct").copyRemoteToLocal(remote.toString(), back.toString(), "g.txt");
		assertEquals("byte body", Files.readString(back.resolve("g.txt")));
		// A remote directory that does not exist must surface as an IOException.
		assertThrows(IOException.class, () -> new SshCommand("127.0.0.1", "svcacct").copyLocalToRemote("x".getBytes(), remote + "/none/dir", "g.txt"));
	}

	@Test
	void mainCopiesFromBuildHost() throws Exception {
		Path hosts = Files.writeString(tmp.resolve("hosts"), "127.0.0.1 build-host.example\n");
		// Runs SshCommand's main in a new JVM whose hosts file maps the build host name to
		// loopback, so its connection reaches this server. Stderr is merged into stdout.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djdk.net.hosts.file=" + hosts,
				"-cp", System.getProperty("java.class.path"), SshCommand.class.getName()).redirectErrorStream(true).start();
		// Reading to end of stream before waitFor keeps the child from blocking on a full output
		// pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(out.contains("remote script"), out);
	}

	@Test
	void commandListRunsOnListedHosts() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("list"));
		Path pairs = Files.write(dir.resolve("pairs.csv"), List.of("10.0.0.5, 127.0.0.1", "10.0.0.6, 127.0.0.1"));
		SshCommandList.main(new String[] { "svcacct", pairs.toString(), "10.0.0.5", "\"touch " + dir + "/four\"" });
		// A plain host list with a trailing blank line. Exactly one t-<digits> file must appear,
		// so the blank line runs nothing.
		Path hosts = Files.write(dir.resolve("hosts.csv"), List.of("127.0.0.1", ""));
		// %currenttime% is expected to be replaced by digits, which the regex on the created file
		// name checks.
		SshCommandList.main(new String[] { "svcacct", hosts.toString(), "\"touch " + dir + "/t-%currenttime%\"" });
		assertTrue(Files.exists(dir.resolve("four")));
		try (var files = Files.list(dir)) {
			assertEquals(1, files.filter(f -> f.getFileName().toString().matches("t-\\d+")).count());
		}
	}
}
