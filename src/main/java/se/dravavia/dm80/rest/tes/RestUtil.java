package se.dravavia.dm80.rest.tes;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs TESRest calls, either blocking (execute) or on OkHttp's threads (enqueue).
 */
public class RestUtil {

    public static final RestUtil INSTANCE = new RestUtil();

    private static Logger logger = LoggerFactory.getLogger(RestUtil.class);

    private RestUtil() {
    }

    /**
     * Blocks until TES answers.
     *
     * @return the body of a 2xx answer, otherwise null (the status is logged)
     * @throws IOException when TES cannot be reached or the body cannot be read
     */
    public <T> T execute(Call<T> call) throws IOException {
        Response<T> response = call.execute();
        if (response.isSuccessful()) {
            return response.body();
        }
        logger.warn("TES answered " + response.code() + " on " + call.request().method() + " " + call.request().url());
        return null;
    }

    /**
     * The callback runs later on another thread, also for non-2xx answers (onResponse).
     */
    public <T> void enqueue(Call<T> call, Callback<T> callback) {
        call.enqueue(callback);
    }
}
