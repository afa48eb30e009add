/*
 * Checks that constructing RuntimeCertStore leaves javax.net.ssl.trustStore alone when no trust
 * store has been placed, and that once NetTestSupport places one, the JVM default trust managers
 * accept its certificate under alias srv. finally restores the previous state for other tests.
 */
package com.welvivio.util.activedirectory.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvivio.util.network.NetTestSupport;

import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class RuntimeCertStoreConfigTest {
	@Test
	void classPathTrustStoreBecomesJvmTrustStore() throws Exception {
		String before = System.getProperty("javax.net.ssl.trustStore");
		new RuntimeCertStore();
		assertEquals(before, System.getProperty("javax.net.ssl.trustStore"));
		Path placed = NetTestSupport.placeTrustStore();
		try {
			new RuntimeCertStore();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JVM default trust store.
			tmf.init((KeyStore) null);
			Object cert = KeyStore.getInstance(placed.toFile(), NetTestSupport.PASS.toCharArray()).getCertificate("srv");
			assertTrue(Arrays.asList(((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()).contains(cert));
		} finally {
			NetTestSupport.restoreTrustStore(before, placed);
		}
	}
}
