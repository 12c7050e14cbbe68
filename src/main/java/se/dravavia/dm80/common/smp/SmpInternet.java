package se.dravavia.dm80.common.smp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import se.dravavia.dm80.common.logger.SttLogger;

/**
 * HTTP(S) plumbing of the calls to the SMP management platform: JSON POST connections, reading
 * the answer, closing.
 */
public final class SmpInternet {

	/**
	 * The certificate file (PEM or DER, one or more X.509 certificates) of an SMP server whose
	 * certificate is not signed by a CA the JVM trusts, e.g. a self-signed one. Environment
	 * variable, or Java system property of the same name. Unset: only the JVM's CAs are trusted.
	 */
	public static final String CERTIFICATE_FILE_SETTING = "DM80_SMP_CERTIFICATE_FILE";

	private static boolean certificateHandlerInstalled = false;

	private SmpInternet() {
	}

	/**
	 * Makes HTTPS connections trust the SMP certificate of the setting DM80_SMP_CERTIFICATE_FILE
	 * besides the JVM's CAs. Done once per program; without the setting nothing changes.
	 */
	public static synchronized void installCertificateHandler(SttLogger logger) {
		if (certificateHandlerInstalled) {
			return;
		}
		certificateHandlerInstalled = true;
		String file = System.getProperty(CERTIFICATE_FILE_SETTING, System.getenv(CERTIFICATE_FILE_SETTING));
		if (file == null || file.isEmpty()) {
			return;
		}
		try {
			List<X509TrustManager> managers = new ArrayList<>();
			managers.add(trustManagerFor(null));

			KeyStore smpStore = KeyStore.getInstance(KeyStore.getDefaultType());
			smpStore.load(null, null);
			try (InputStream in = new FileInputStream(file)) {
				int i = 0;
				for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
					smpStore.setCertificateEntry("smp" + i++, certificate);
				}
			}
			managers.add(trustManagerFor(smpStore));

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new EitherTrustManager(managers) }, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			logger.info("SMP certificates from " + file + " are trusted");
		} catch (IOException | GeneralSecurityException e) {
			logger.error("Could not install the SMP certificates from " + file, e);
		}
	}

	/**
	 * A POST connection that sends and accepts JSON. The caller writes the body to its output
	 * stream. Returns null when the URL is invalid or no connection can be made.
	 */
	public static HttpURLConnection makeConnectionFromUrl(String url, SttLogger logger, int connectTimeoutMillis, int readTimeoutMillis) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");
			con.setConnectTimeout(connectTimeoutMillis);
			con.setReadTimeout(readTimeoutMillis);
		} catch (IOException | ClassCastException e) {
			logger.error("Could not make a connection to " + url, e);
			return null;
		}
		return con;
	}

	/** The answer body as text; "" when there is none or it cannot be read. */
	public static String getResponseString(HttpURLConnection con, SttLogger logger) {
		if (con == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			logger.error("Could not read the answer from SMP: " + e.getMessage());
			return "";
		}
		return sb.toString();
	}

	/** Null-safe. */
	public static void closeConnection(HttpURLConnection con) {
		if (con != null) {
			con.disconnect();
		}
	}

	private static X509TrustManager trustManagerFor(KeyStore store) throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}
		throw new GeneralSecurityException("No X509 trust manager");
	}

	/** Trusts a server that one of the managers trusts. */
	private static final class EitherTrustManager implements X509TrustManager {
		private final List<X509TrustManager> managers;

		EitherTrustManager(List<X509TrustManager> managers) {
			this.managers = managers;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
			managers.get(0).checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
			java.security.cert.CertificateException last = null;
			for (X509TrustManager manager : managers) {
				try {
					manager.checkServerTrusted(chain, authType);
					return;
				} catch (java.security.cert.CertificateException e) {
					last = e;
				}
			}
			throw last;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			List<X509Certificate> issuers = new ArrayList<>();
			for (X509TrustManager manager : managers) {
				for (X509Certificate issuer : manager.getAcceptedIssuers()) {
					issuers.add(issuer);
				}
			}
			return issuers.toArray(new X509Certificate[0]);
		}
	}
}
