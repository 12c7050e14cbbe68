/*
 * Sets up the default Firebase app from application-default Google credentials when an instance is
 * constructed, then uses FirebaseAuth to issue custom tokens and revoke refresh tokens. Every
 * method relies on the default app: both public methods call FirebaseAuth.getInstance(), which
 * needs initializeApp to have succeeded at least once in the process. Failures are logged, not
 * thrown, apart from what getInstance raises when no app exists.
 */
package se.dravavia.dm80.common.authentication;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.UserRecord;

import java.io.IOException;
import java.util.Optional;

import se.dravavia.dm80.common.logger.SttLogger;

public class FireBaseAuthenticator {
    private final static SttLogger logger = SttLogger.getLogger(FireBaseAuthenticator.class.getSimpleName());

    public FireBaseAuthenticator() {
        // Every construction tries to initialize again; from the second one on, the
        // IllegalStateException branch is taken and the existing app is kept.
        initializeFirebase();
    }

    private void initializeFirebase() {
        try {
            FirebaseOptions options = FirebaseOptions.builder()
                    .setCredentials(GoogleCredentials.getApplicationDefault())
                    .setDatabaseUrl("https://your-project-id.firebaseio.com")
                    .build();

            FirebaseApp.initializeApp(options);
        } catch (IOException e) {
            // An IOException here means the application-default credentials could not be loaded,
            // so no app is created and later FirebaseAuth calls will fail.
            logger.error(e.getMessage());
        } catch (IllegalStateException ex) {
            logger.error("The app is already initialized", ex);
        }
    }

    public Optional<String> generateCustomToken(String uid) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        try {
            // A signing failure yields Optional.empty() instead of an exception, so callers must
            // check isPresent.
            return Optional.of(firebaseAuth.createCustomToken(uid));
        } catch (FirebaseAuthException e) {
            logger.error(e.getMessage());
        }

        return Optional.empty();
    }

    public void revokeToken(String userId) {
        try {
            FirebaseAuth.getInstance().revokeRefreshTokens(userId);
            // The user is read again after revocation to get the new valid-after time.
            UserRecord user = FirebaseAuth.getInstance().getUser(userId);
            // The timestamp is in milliseconds; dividing by 1000 turns, for example, 1234567 into
            // 1234 seconds.
            long revocationSecond = user.getTokensValidAfterTimestamp() / 1000l;
            logger.debug("Tokens revoked at: " + revocationSecond);
        } catch (FirebaseAuthException e) {
            logger.error(e.getMessage());
        }
    }
}
