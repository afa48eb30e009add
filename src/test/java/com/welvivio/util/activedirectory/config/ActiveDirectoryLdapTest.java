/*
 * Runs the three Active Directory connection classes against an UnboundID in-memory LDAP server
 * started once for the class, with a plain and a TLS listener on loopback. start seeds a Users and
 * a Groups unit, one group, a service account and 73 person entries. The tests share this server,
 * so group members and Svc attributes written by one test remain for the others.
 */
package com.welvivio.util.activedirectory.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.*;
import com.unboundid.ldap.listener.interceptor.*;
import com.unboundid.ldap.sdk.*;
import com.unboundid.util.ssl.cert.ManageCertificates;
import com.unboundid.util.ssl.*;
import com.welvivio.util.activedirectory.model.ActiveDirectoryUser;

/**
 * Each test fails after 60 seconds, so a hung connection cannot stall the build.
 */
@Timeout(60)
class ActiveDirectoryLdapTest {
	static final String BASE = "dc=x,dc=org", USERS = "ou=Users," + BASE, SVC = "cn=Svc," + USERS,
			GROUP = "cn=Admins,ou=Groups," + BASE;
	static InMemoryDirectoryServer server;
	static String url;
	static ActiveDirectoryConnection v1;
	static ActiveDirectoryConnectionv2 v2;
	static ActiveDirectoryConnectionv3 v3;
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
		// Without a schema the server accepts Active Directory attributes such as sAMAccountName,
		// objectCategory and unicodePwd.
		cfg.setSchema(null);
		// The one bind identity the connections use; the added entries carry no passwords.
		cfg.addAdditionalBindCredentials("cn=admin", "secret");
		cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processModifyRequest(InMemoryInterceptedModifyRequest r) throws LDAPException {
				// Modifies of entries whose DN starts with cn=Ann are refused with the error text
				// Active Directory sends for missing rights; modifies of the group entry still
				// pass, so Ann can join a group.
				if (r.getRequest().getDN().startsWith("cn=Ann"))
					throw new LDAPException(ResultCode.INSUFFICIENT_ACCESS_RIGHTS,
							"00000005: SecErr: DSID-03152492, problem 4003 (INSUFF_ACCESS_RIGHTS), data 0");
			}
		});
		String ks = new File(dir, "k.p12").getPath();
		assertEquals(ResultCode.SUCCESS, ManageCertificates.main((java.io.InputStream) null, null, null, "generate-self-signed-certificate", "--keystore", ks,
				"--keystore-password", "secret", "--alias", "s", "--subject-dn", "CN=lo",
				"--subject-alternative-name-ip-address", "127.0.0.1"));
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(ks, "secret".toCharArray(), "PKCS12", null), null);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system pick free ports, read back with getListenPort.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", lo, 0, null),
				InMemoryListenerConfig.createLDAPSConfig("ldaps", lo, 0, ssl.createSSLServerSocketFactory(), null));
		server = new InMemoryDirectoryServer(cfg);
		server.add("dn: " + BASE, "dc: x");
		server.add("dn: " + USERS, "ou: Users");
		server.add("dn: ou=Groups," + BASE, "ou: Groups");
		server.add("dn: " + GROUP, "cn: Admins", "sAMAccountName: admins");
		server.add("dn: " + SVC, "cn: Svc", "sAMAccountName: svc");
		person("Jo", "jo", "uid: jo", "jpegPhoto: x");
		person("Ann", "ann");
		person("Paren", "a(b)*");
		// These 70 plus Jo, Ann and Paren are the 73 users the tests count; Svc and the group
		// carry no objectCategory.
		for (int i = 0; i < 70; i++)
			person("u" + i, "u" + i);
		server.startListening();
		url = "ldap://127.0.0.1:" + server.getListenPort("ldap");
		v1 = new ActiveDirectoryConnection("cn=admin", "secret", url, BASE, "X", "simple", null);
		v2 = new ActiveDirectoryConnectionv2("cn=admin", "secret", url, BASE, "X", "simple", null);
		v3 = new ActiveDirectoryConnectionv3("cn=admin", "secret", url, BASE, "X", "simple", null);
		// BlindSSLSocketFactory trusts what the trust store holds when it is first loaded
		String[] keys = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" }, old = new String[2];
		for (int i = 0; i < 2; i++)
			old[i] = System.setProperty(keys[i], i == 0 ? ks : "secret");
		BlindSSLSocketFactory.getDefault();
		// Previous values are put back, or cleared when unset, so other tests keep their trust
		// settings.
		for (int i = 0; i < 2; i++)
			if (old[i] == null)
				System.clearProperty(keys[i]);
			else
				System.setProperty(keys[i], old[i]);
	}

	/**
	 * Each extra string is split at ": " into attribute name and value.
	 */
	static void person(String cn, String sam, String... more) throws LDAPException {
		Entry e = new Entry("cn=" + cn + "," + USERS, new Attribute("cn", cn), new Attribute("sAMAccountName", sam),
				new Attribute("objectCategory", "Person"));
		for (String m : more)
			e.addAttribute(m.split(": ")[0], m.split(": ")[1]);
		server.add(e);
	}

	@AfterAll
	static void stop() {
		server.shutDown(true);
	}

	static long open() { // server threads each serving one client connection
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("LDAPListener client")).count();
	}

	static int count(NamingEnumeration<SearchResult> r) {
		int n = 0;
		// hasMoreElements runs first, so an empty result counts as 0.
		while (r.hasMoreElements() && r.nextElement() != null)
			n++;
		return n;
	}

	@Test
	void fullNameAndObject() {
		for (ActiveDirectoryConnection c : List.of(v1, v2, v3)) {
			assertEquals("cn=Jo," + USERS, c.getADFullName("jo"));
			assertEquals("cn=Jo," + USERS, c.getADObject("(uid=jo)", "jo"));
		}
		assertEquals(70, count(v2.getObjects("(sAMAccountName=u*)", "u")));
		assertEquals(70, count(v3.getObjects("(sAMAccountName=u*)", "u")));
	}

	@Test
	void filterCharactersMatchLiterally() {
		for (ActiveDirectoryConnection c : List.of(v1, v2, v3)) {
			// The filter characters in a(b)* still find Paren and j* finds nothing, so values are
			// escaped, not read as grouping or wildcards.
			assertEquals("cn=Paren," + USERS, c.getADFullName("a(b)*"));
			assertNull(c.getADFullName("j*"));
		}
	}

	@Test
	void users() {
		assertEquals(73, count(v2.getADUsers()));
		assertEquals(73, count(v3.getADUsers()));
		Map<String, ActiveDirectoryUser> m2 = v2.getADUserObjects("(sAMAccountName=jo)");
		// Keys are DNs relative to the base.
		assertEquals("jo", m2.get("cn=Jo,ou=Users").getAttribute("uid"));
		assertEquals(m2.keySet(), v3.getADUserObjects("(sAMAccountName=jo)").keySet());
	}

	// counts each page into pages; the page numbered failAt is not read and throws
	static ActiveDirectoryConnectionv3.LdapPageCallback callback(List<Integer> pages, int failAt) {
		return new ActiveDirectoryConnectionv3.LdapPageCallback() {
			public int getPageData(NamingEnumeration<SearchResult> r) {
				// With failAt 1 the first page adds 64, the second adds -1 and throws; failAt -1
				// never matches.
				pages.add(pages.size() == failAt ? -1 : count(r));
				if (pages.size() - 1 == failAt)
					throw new IllegalStateException();
				return 0;
			}

			public int getResultPageCount() {
				return pages.size();
			}

			public int getResultCount() {
				return 0;
			}
		};
	}

	@Test
	void usersPaged() throws Exception {
		List<ActiveDirectoryUser> list = v2.getADUsersPaged("(sAMAccountName=u*)");
		assertEquals(70, list.size());
		assertTrue(list.stream().anyMatch(u -> u.getCN().equals("u5")));
		server.add("dn: cn=Con," + USERS, "cn: Con", "objectCategory: Person"); // a contact: no account name
		try {
			// The contact matches but lacks sAMAccountName, so the count stays 70; finally removes
			// it to keep 73 users for other tests.
			assertEquals(70, v2.getADUsersPaged("(|(cn=Con)(sAMAccountName=u*))").size());
		} finally {
			server.delete("cn=Con," + USERS);
		}
		List<Integer> pages = new ArrayList<>(), failed = new ArrayList<>();
		v3.getADUsersPaged("ou=Users", null, callback(pages, -1));
		// 73 users arrive as pages of 64 and 9.
		assertEquals(List.of(64, 9), pages);
		v3.getADUsersPaged("ou=Users", null, callback(failed, 1));
		// The throw on the second page stops paging inside getADUsersPaged instead of leaving it.
		assertEquals(List.of(64, -1), failed);
	}

	@Test
	void addUserToGroup() throws Exception {
		assertTrue(v1.addUserToGroup("jo", "admins"));
		assertTrue(v2.addUserToGroup("ann", "admins"));
		assertTrue(v3.addUserToGroup("u1", "admins"));
		// Ann is already a member, so a second add returns false.
		assertFalse(v2.addUserToGroup("ann", "admins"));
		assertEquals(Set.of("cn=Jo," + USERS, "cn=Ann," + USERS, "cn=u1," + USERS),
				Set.of(server.getEntry(GROUP).getAttributeValues("member")));
	}

	@Test
	void updatePassword() throws Exception {
		assertTrue(v2.updatePassword(SVC, "Pw1"));
		// unicodePwd holds the password in double quotes, encoded as UTF-16LE.
		assertArrayEquals("\"Pw1\"".getBytes(StandardCharsets.UTF_16LE), server.getEntry(SVC).getAttributeValueBytes("unicodePwd"));
		assertTrue(v3.updatePassword(SVC, "Pw2"));
		assertArrayEquals("\"Pw2\"".getBytes(StandardCharsets.UTF_16LE), server.getEntry(SVC).getAttributeValueBytes("unicodePwd"));
		assertEquals("No rights to change this account exist.",
				assertThrows(IllegalArgumentException.class, () -> v2.updatePassword("cn=Ann," + USERS, "x")).getMessage());
		assertEquals("No rights to change this account exist.",
				assertThrows(IllegalArgumentException.class, () -> v3.updatePassword("cn=Ann," + USERS, "x")).getMessage());
		// A missing entry maps to a different message than Ann's refusal.
		assertEquals("The password provided does not meet the required standards.",
				assertThrows(IllegalArgumentException.class, () -> v2.updatePassword("cn=None," + USERS, "x")).getMessage());
	}

	@Test
	void attributes() throws Exception {
		assertTrue(v2.addAttribute(SVC, "description", "one"));
		assertTrue(v3.addAttribute(SVC, "description", "two"));
		assertTrue(v2.replaceAttribute(SVC, "title", "Boss"));
		assertTrue(v3.replaceAttribute(SVC, "mail", "svc@x.org"));
		Entry e = server.getEntry(SVC);
		// addAttribute keeps earlier values; replaceAttribute leaves one.
		assertEquals(Set.of("one", "two"), Set.of(e.getAttributeValues("description")));
		assertEquals("Boss", e.getAttributeValue("title"));
		assertEquals("svc@x.org", e.getAttributeValue("mail"));
	}

	@Test
	void ldapDates() {
		Date d = new Date(1700000000123L);
		// 116444736000000000 counts the 100-nanosecond intervals from the Active Directory
		// timestamp epoch to the Unix epoch, so it maps to Java time 0.
		assertEquals(new Date(0), ActiveDirectoryConnectionv2.javaDateFromLdapDate(116444736000000000L));
		// The 123 milliseconds of d survive, so conversions keep millisecond precision.
		assertEquals(d, ActiveDirectoryConnectionv2.javaDateFromLdapDate(ActiveDirectoryConnectionv2.ldapDateFromJavaDate(d)));
		assertEquals(116444736000000000L, ActiveDirectoryConnectionv3.ldapDateFromJavaDate(new Date(0)));
		assertEquals(d, ActiveDirectoryConnectionv3.javaDateFromLdapDate(ActiveDirectoryConnectionv3.ldapDateFromJavaDate(d)));
	}

	@Test
	void connectionsClosed() throws Exception {
		// The loop below waits up to 50 × 100 ms = 5 seconds for the thread count to fall back,
		// failing if an operation left its connection open.
		long before = open();
		for (ActiveDirectoryConnection c : List.of(v1, v2, v3)) {
			c.getADFullName("jo");
			c.getADObject("(uid=jo)", "jo");
			// No group named none exists, so the failure path must close its connection too.
			assertFalse(c.addUserToGroup("jo", "none"));
		}
		assertTrue(v2.replaceAttribute(SVC, "title", "Boss") && v3.replaceAttribute(SVC, "title", "Boss"));
		assertThrows(IllegalArgumentException.class, () -> v2.updatePassword("cn=Ann," + USERS, "x"));
		assertThrows(IllegalArgumentException.class, () -> v3.updatePassword("cn=Ann," + USERS, "x"));
		// The product is 1 only if both searches return exactly one entry.
		assertEquals(1, count(v2.getObjects("(cn=Jo)", "jo")) * count(v3.getADUsers("(cn=Jo)")));
		v3.getADUsersPaged("ou=Users", null, null);
		for (int i = 0; i < 50 && open() > before; i++)
			Thread.sleep(100);
		assertTrue(open() <= before, open() + " open, " + before + " before");
	}

	@Test
	void sslThroughBlindSocketFactory() {
		// Connects to the TLS listener, relying on the trust set up in start.
		ActiveDirectoryConnectionv3 s = new ActiveDirectoryConnectionv3("cn=admin", "secret",
				"ldaps://127.0.0.1:" + server.getListenPort("ldaps"), BASE, "X", "simple", "ssl");
		assertEquals("cn=Jo," + USERS, s.getADFullName("jo"));
	}
}
