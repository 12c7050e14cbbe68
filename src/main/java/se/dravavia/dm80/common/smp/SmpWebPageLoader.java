package se.dravavia.dm80.common.smp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import se.dravavia.dm80.common.logger.SttLogger;

/**
 * Fetches one web page with GET when it is made, and keeps its MIME type and text.
 */
public class SmpWebPageLoader {

	private static final int TIMEOUT_MILLIS = 10000;

	private String mimeType = "";
	private String content = null;

	/** A failed fetch is logged and leaves the MIME type "" and the content null. */
	public SmpWebPageLoader(SttLogger logger, String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(TIMEOUT_MILLIS);
			con.setReadTimeout(TIMEOUT_MILLIS);
			int status = con.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				logger.error("GET " + url + " answered " + status);
				return;
			}
			Charset charset = StandardCharsets.UTF_8;
			String contentType = con.getContentType();
			if (contentType != null) {
				String[] parts = contentType.split(";");
				mimeType = parts[0].trim().toLowerCase();
				for (int i = 1; i < parts.length; i++) {
					String parameter = parts[i].trim();
					if (parameter.toLowerCase().startsWith("charset=")) {
						charset = Charset.forName(parameter.substring(8).replace("\"", "").trim());
					}
				}
			}
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				content = new String(body.toByteArray(), charset);
			}
		} catch (IOException | ClassCastException | IllegalArgumentException e) {
			logger.error("Could not load " + url + ": " + e.getMessage());
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/** The MIME type without parameters, e.g. "application/json"; "" when none. */
	public String getMIMEType() {
		return mimeType;
	}

	/** The page text, or null when it could not be loaded. */
	public Object getContent() {
		return content;
	}
}
