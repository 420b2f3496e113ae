/*
 * Makes trust decisions for TLS: by default it defers to the platform's X509 trust manager, but
 * while the process-wide allowAllCerts flag is set, both checks return without throwing, so any
 * chain passes. The flag is static and volatile, so one change reaches every instance and checks
 * running on other threads.
 */
package com.renravia.network;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the platform trusts, or any chain once setAllowAllCerts(true) has been called.
 */
public class EasyX509TrustManager implements X509TrustManager {

	private static volatile boolean allowAllCerts;

	private final X509TrustManager standardTrustManager;

	public EasyX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		// A null KeyStore makes the factory use the platform's default trust store, and the first
		// manager it returns is taken as the X509 one.
		standardTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
	}

	public static void setAllowAllCerts(boolean allow) {
		allowAllCerts = allow;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!allowAllCerts) {
			standardTrustManager.checkClientTrusted(chain, authType);
		}
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!allowAllCerts) {
			standardTrustManager.checkServerTrusted(chain, authType);
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return standardTrustManager.getAcceptedIssuers();
	}
}
