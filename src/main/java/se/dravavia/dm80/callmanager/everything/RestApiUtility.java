/*
 * Manages the REST API bearer token kept in the RestApiClient table and looks up person info for
 * an alarm code. The nested generator builds a JWT from a Base64url header and a fixed payload,
 * joined by dots. It signs them with HMAC-SHA256 keyed by the DM80 client id. Person lookups open
 * and shut down their own DbApi, while the token methods use the caller's connection.
 */
package se.dravavia.dm80.callmanager.everything;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.utility.StringUtils;
import se.dravavia.dm80.rest.tes.models.AlarmInfo;
import se.dravavia.dm80.rest.tes.models.PersonInfo;

public class RestApiUtility {
    private static final SttLogger logger = SttLogger.getLogger(RestApiUtility.class);

    /**
     * Only the first row is checked. The token counts as present when its second column is neither
     * null nor empty. An SQL error is logged and reported as no token.
     */
    public static boolean isRestApiTokenPresent(DbApi dbApi){
        String query ="SELECT * FROM RestApiClient";
        try(PreparedStatement statement = dbApi.testConAndPrepareStatement(query)){
            ResultSet resultSet = statement.executeQuery();
            if(resultSet.next()) {
                String authToken = resultSet.getString(2);
                return !StringUtils.isNullOrEmpty(authToken);
            }
        } catch (SQLException e) {
            logger.error("Unable to check if a RestApiToken is available");
        }
        return false;
    }

    public static void createNewRestApiToken(DbApi dbApi) {
        JwtGenerator jwtGenerator = new JwtGenerator();

        String dm80ClientId = dbApi.getDM80ClinetId();

        // When signing fails, no row is inserted. An insert failure is only logged, so callers
        // cannot tell whether a token was stored.
        jwtGenerator.getSignature(dm80ClientId).ifPresent(signature ->{
            String bearerToken = jwtGenerator.getBearerToken(signature);
            String query ="INSERT INTO RestApiClient(AuthToken) VALUES(?)";
            try(PreparedStatement statement = dbApi.testConAndPrepareStatement(query)){
                statement.setString(1, bearerToken);
                statement.execute();
            } catch (SQLException e) {
                logger.error(e.getMessage());
            }
        });
    }

    public static Optional<PersonInfo> getPersonInfo(String alarmCode) {
        DbApi dbApi = null;
        try {
            dbApi = new DbApi();
            RestAlarmRepository repository = new RestAlarmRepository();
            // The current local time as HH:mm, for example 14:05, is passed to the repository
            // together with the alarm code.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            String time = simpleDateFormat.format(new Date());
            AlarmInfo alarmInfo = repository.getAlarmInfo(alarmCode, time, dbApi);
            // A found alarm whose personInfo is null yields empty. The local fallback is tried
            // only when no alarm info comes back at all.
            if(alarmInfo != null){
                return Optional.ofNullable(alarmInfo.personInfo);
            }
            //if the alarm code isn't found, fall back to the locally stored person info
            return Optional.ofNullable(repository.getLocalPersonInfo(alarmCode, dbApi));
        }catch (SQLException e){
            // On an SQL error the lookup is logged at debug level, and empty is returned after the
            // connection is shut down.
            logger.debug(String.format("%s finding PersonInfo with alarm code %s", e.getMessage(), alarmCode));
        }finally {
            if(dbApi != null){
                dbApi.shutdown();
            }
        }
        return Optional.empty();
    }

    private static class JwtGenerator{
        private static final String JWT_HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";

        private static final String HMAC_SHA_256 = "HmacSHA256";

        private JwtGenerator() {
        }

        /**
         * Produces header.payload.signature. The signature from getSignature covers exactly this
         * same encoded header and payload.
         */
        private String getBearerToken(String signature){
             return getEncodedHeader()
                    .concat(".")
                    .concat(getEncodedPayload())
                    .concat(".")
                    .concat(signature);
        }

        private String getEncodedHeaderAndPayload(){
            return getEncodedHeader()
                    .concat(".")
                    .concat(getEncodedPayload());
        }

        private String getEncodedHeader(){
            return encode(JWT_HEADER.getBytes(StandardCharsets.UTF_8));
        }
        private String getEncodedPayload(){
            return encode(getPayload().toString().getBytes(StandardCharsets.UTF_8));
        }

        private JSONObject getPayload(){
            JSONObject payload = new JSONObject();
            payload.put("iss", "issuer.example");
            payload.put("sub", "Rest API client");
            return payload;
        }
        private String encode(byte[] bytes){
            // URL-safe Base64 without trailing '=' padding, the form used for JWT segments.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }

        private Optional<String> getSignature(String dm80ClientId){
            return hmacSha256(getEncodedHeaderAndPayload(), dm80ClientId);
        }

        /**
         * Uses the secret's UTF-8 bytes as the HMAC-SHA256 key over the UTF-8 data and returns the
         * encoded digest. If the algorithm or key is rejected, the error is logged and empty is
         * returned.
         */
        private Optional<String> hmacSha256(String data, String secret) {
            try {

                byte[] hash = secret.getBytes(StandardCharsets.UTF_8);

                Mac sha256Hmac = Mac.getInstance(HMAC_SHA_256);
                SecretKeySpec secretKey = new SecretKeySpec(hash, HMAC_SHA_256);
                sha256Hmac.init(secretKey);

                byte[] signedBytes = sha256Hmac.doFinal(data.getBytes(StandardCharsets.UTF_8));

                return Optional.of(encode(signedBytes));
            } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
                logger.error(ex.getMessage());
            }
            return Optional.empty();
        }
    }
}
