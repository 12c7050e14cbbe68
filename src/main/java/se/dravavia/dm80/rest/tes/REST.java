/*
 * Builds and caches one Retrofit-backed TESRest client from settings read over a JDBC connection.
 * getInstance checks the connection, then takes the server URL and token either from the external
 * connection repo or from system parameters, and passes them through static fields to retrofit()
 * and getClient(). The client's interceptor reads the token and UUID from those fields on every
 * request, so they must be loaded before any call is sent.
 */
package se.dravavia.dm80.rest.tes;

import com.google.gson.GsonBuilder;

import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import se.dravavia.dm80.rest.tes.misc.ExternalConnectionRepo;
import se.dravavia.dm80.rest.tes.misc.SystemRepository;

public class REST {


    private static Logger logger = LoggerFactory.getLogger(REST.class);

    /**
     * Public, and read by the header interceptor on each request, so a new value set here applies
     * to later requests of the already built client.
     */
    public static String DM80TOKEN;

    private static TESRest INSTANCE;
    private static String DM80UUID;
    private static String TES_URL;
    private static Retrofit RETROFIT;

    private static boolean OKHTTP_LOGGING;
    private static boolean checkExternalConnection;


    /**
     * @param connection - to database
     * @return TESRest if database exist return service else null
     */
    public synchronized static TESRest getInstance(Connection connection) {

        // Only a successful build is cached; every path that returns null leaves INSTANCE unset,
        // so the next call reads the database again and retries.
        if (INSTANCE != null) {
            return INSTANCE;
        }

        SystemRepository systemRepository = new SystemRepository();

        if (!systemRepository.isConnectionValid(connection)) {
            logger.error("Cant't setup TESRest. Database conenction is broken. Can't get parameters.");
            return null;
        }

        ExternalConnectionRepo externalConnectionRepo = new ExternalConnectionRepo(connection);
        checkExternalConnection = externalConnectionRepo.checkExternalConnection();

        // In external mode only the URL and token are loaded; DM80UUID and OKHTTP_LOGGING keep
        // whatever values the statics already hold.
        if (checkExternalConnection) {
            Pair<String, String> serverAndToken = externalConnectionRepo.getServerAndToken();
            TES_URL = serverAndToken.getFirst();
            DM80TOKEN = serverAndToken.getSecond();

            logger.warn("------------------------------------------------");
            logger.warn("External Connection mode Activated.");
            logger.warn("------------------------------------------------");
        } else {
            DM80UUID = systemRepository.getdm80Uuid(connection);
            TES_URL = systemRepository.getTesUrl(connection);
            DM80TOKEN = systemRepository.getDM80Token(connection);
            OKHTTP_LOGGING = systemRepository.getLogRestCallsToTes(connection);
        }

        // SystemRepository returns an empty string rather than null when the parameter is missing
        // or unreadable, so both checks are needed.
        if (TES_URL == null || TES_URL.length() == 0) {
            logger.info("TES URL not set, won't connect");
            return null;
        }
        Retrofit retro = retrofit();
        if (retro == null) {
            return null;
        } else {
            INSTANCE = retro.create(TESRest.class);
            return INSTANCE;
        }
    }

    /**
     * Creates a instance for the Restful services for TES.
     *
     * @return the Retrofit instance, or null if it could not be built
     */
    private static Retrofit retrofit() {
        // Retrofit throws for a malformed base URL or one whose path does not end in "/"; that is
        // logged here and turned into null.
        try {
            return new Retrofit.Builder()
                    .baseUrl(TES_URL)
                    .client(getClient())
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                    .build();
        } catch (Exception ex) {
            logger.error("Retrofit failed: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Create ok http client with header specific for DM80
     *
     * @return the configured client
     */
    public static synchronized OkHttpClient getClient() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request original = chain.request();

                    Request.Builder requestBuilder = original.newBuilder();

                    // header() replaces any existing value instead of adding a second one, and the
                    // method and body are copied unchanged.
                    requestBuilder
                            .header("Authorization", "Bearer " + REST.DM80TOKEN)
                            .header("User-Agent", "TESApp/5.0.0 koala/1.0.0 DM80/" + DM80UUID)
                            .method(original.method(), original.body());

                    return chain.proceed(requestBuilder.build());
                });

        // Added after the header interceptor, so the logged request already carries the
        // Authorization header, which redactHeader masks in the log output.
        if (OKHTTP_LOGGING) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            interceptor.redactHeader("Authorization");
            builder.addInterceptor(interceptor);
        }

        return builder.readTimeout(300, TimeUnit.SECONDS).build();

    }


}
