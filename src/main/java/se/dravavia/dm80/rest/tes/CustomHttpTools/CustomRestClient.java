package se.dravavia.dm80.rest.tes.CustomHttpTools;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plain HTTP client for the TES calls whose answer is passed on as it is (status and raw body),
 * with the caller's headers forwarded. Paths are resolved against the base URL, with or without a
 * leading slash.
 */
public class CustomRestClient {

    private static Logger logger = LoggerFactory.getLogger(CustomRestClient.class);

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Headers that belong to the incoming connection and are not forwarded. OkHttp sets its own
     * Host, Content-Length and Connection, and only unzips answers when it asked for gzip itself.
     */
    private static final List<String> NOT_FORWARDED = Arrays.asList(
            "host", "content-length", "content-type", "connection", "transfer-encoding", "keep-alive",
            "upgrade", "te", "trailer", "accept-encoding");

    private final String baseUrl;
    private final OkHttpClient client = new OkHttpClient();

    public CustomRestClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * @return the answer, or null when TES could not be reached
     */
    public CustomResponse post(String path, String json, Map<String, String> headers) {
        HttpUrl url = url(path, null);
        if (url == null) {
            return null;
        }
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, json));
        return call(builder, headers);
    }

    /**
     * Never returns null: when TES could not be reached the answer is 503 with no body.
     */
    public CustomResponse get(String path, Map<String, String> query, Map<String, String> headers) {
        HttpUrl url = url(path, query);
        CustomResponse response = null;
        if (url != null) {
            response = call(new Request.Builder().url(url).get(), headers);
        }
        return response != null ? response : new CustomResponse(503, null);
    }

    private HttpUrl url(String path, Map<String, String> query) {
        String base = baseUrl == null ? "" : baseUrl;
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        String relative = path.startsWith("/") ? path.substring(1) : path;
        HttpUrl url = HttpUrl.parse(base + relative);
        if (url == null) {
            logger.error("TES URL '" + baseUrl + "' is not usable, cannot call " + path);
            return null;
        }
        if (query != null) {
            HttpUrl.Builder builder = url.newBuilder();
            for (Map.Entry<String, String> q : query.entrySet()) {
                builder.addQueryParameter(q.getKey(), q.getValue());
            }
            url = builder.build();
        }
        return url;
    }

    private CustomResponse call(Request.Builder builder, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey() != null && h.getValue() != null
                        && !NOT_FORWARDED.contains(h.getKey().toLowerCase(Locale.ROOT))) {
                    builder.header(h.getKey(), h.getValue());
                }
            }
        }
        Request request = builder.build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            return new CustomResponse(response.code(), body != null ? body.string() : null);
        } catch (IOException e) {
            logger.error("TES " + request.method() + " " + request.url() + " failed: " + e.getMessage());
            return null;
        }
    }
}
