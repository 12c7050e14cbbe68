/*
 * Authenticates app users along several paths and answers each with a CustomResponse holding a
 * status code and a JSON body. handleLogin chooses the path from the user's TriggerIsTesMobile
 * value: the TES server, a locally stored password-hash check as backup when TES is unconfigured
 * or fails, or a local username and password check. Most successful paths end in dm80LoginSync,
 * which closes the user's session on another device, adds server-side settings to the response,
 * records the login and serialises the result. Admin, federated and SSN logins are separate entry
 * points, and logout ends the session at TES and locally. The repository holds the login state.
 */
package se.dravavia.dm80.rest.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.lang.reflect.Type;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;

import se.dravavia.dm80.callmanager.everything.RestApiUtility;
import se.dravavia.dm80.common.authentication.FireBaseAuthenticator;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.push.PushType;
import se.dravavia.dm80.common.push.Pusher;
import se.dravavia.dm80.rest.infrastructure.HttpUtil;
import se.dravavia.dm80.rest.infrastructure.TriggerIsTesMobile;
import se.dravavia.dm80.rest.infrastructure.Util;
import se.dravavia.dm80.rest.repositories.AuthenticationRepository;
import se.dravavia.dm80.rest.tes.CustomHttpTools.CustomResponse;
import se.dravavia.dm80.rest.tes.CustomHttpTools.CustomRestClient;
import se.dravavia.dm80.rest.tes.misc.DepartmentAccess;
import se.dravavia.dm80.rest.tes.misc.LoginStatus;
import se.dravavia.dm80.rest.tes.misc.Module;
import se.dravavia.dm80.rest.tes.misc.Role;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.requests.FederatedLoginRequest;
import se.dravavia.dm80.rest.tes.requests.LoginRequest;
import se.dravavia.dm80.rest.tes.requests.SsnLoginRequest;
import se.dravavia.dm80.rest.tes.responses.CustomErrorResponse;
import se.dravavia.dm80.rest.tes.responses.LoginResponse;
import se.dravavia.dm80.rest.tes.responses.SsnLoginResponse;

/**
 * Passes the same repository to SuperService and keeps it here under its specific type.
 */
public class AuthenticationService extends SuperService {

  /** Signs the tokens this server hands out; they are checked against the stored logins, not read back. */
  private static final Key SIGNING_KEY = Keys.secretKeyFor(SignatureAlgorithm.HS256);
  /**
   * Lowercase hex digits used by toHex, indexed by a 4-bit value from 0 to 15.
   */
  private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
  private final static Logger logger = Logger.getLogger(AuthenticationService.class);
  /**
   * Used both to serialise responses and to parse TES response bodies.
   */
  private final Gson gson = new Gson();
  /**
   * May be null; tesLogin and tesLogout both check it together with hasTesConnection, and tesLogin
   * returns null when either check fails.
   */
  private final CustomRestClient restClient;
  private final AuthenticationRepository authRepository;
  private final FireBaseAuthenticator fireBaseAuthenticator;

  public AuthenticationService(CustomRestClient tesRest, AuthenticationRepository authRepository) {
    super(authRepository);
    this.restClient = tesRest;
    this.authRepository = authRepository;
    this.fireBaseAuthenticator = new FireBaseAuthenticator();
  }

  public CustomResponse handleAdminLogin(LoginRequest request, Map<String, String> headers) {
    logger.debug("'Admin login");

    int adminId = authRepository.isAdminValid(request.UserName, request.Password);
    // isAdminValid returns the admin id, and zero or less means the credentials did not match.
    if(adminId <= 0) {
      logger.debug("Admin login failed.");
      return new CustomResponse(401,"{\"name\":\"BadCredentials\",\"statusCode\":401}");
    }

    LoginResponse response = createMobilarmLoginResponse(request);
    response = getDM80SpecificLoginInformation(response, request);

    // The local response starts with an empty department list, so this fixed Admin department,
    // with AlarmOp and Performer roles for Alarm, is the only one.
    response.departments.add(new DepartmentAccess("Admin","6fd49e60-9949-11e7-abc4-cec278b6b50a", new Role[]{Role.AlarmOp, Role.Performer}, new Module[]{Module.Alarm}));

    // The admin id is passed where other paths pass an action id, so the personnel id is derived
    // through Util.dm80UserUuid because the local response leaves personnelID null.
    setPersonelIdForDm80Users(String.valueOf(adminId), response);

    // Must come after the previous step, which is what sets personnelID.
    authRepository.saveAdminPersonalId(request.UserName, response.personnelID);

    String actionId = authRepository.getActionIdForAdmin(request.UserName, request.Password);
    //TODO Should Admin beep?
    String authToken = authRepository.dm80Login(actionId, request.AppVersion, request.UserName, response.authorization, request.AppType,
        request.PhoneNumber, response.personnelName, response.personnelID.toString(), request.DeviceId);

    // A null token from dm80Login leaves the stored admin token unchanged.
    if(authToken != null) {
      authRepository.updateAdminToken(adminId, authToken);
    }

    return new CustomResponse(200, gson.toJson(response));
  }

  public CustomResponse handleLogin(LoginRequest request, Map<String, String> headers) {
    logger.debug("handleLogin in " + AuthenticationService.class.getSimpleName());

    // Both and None route the user through TES, and any other value goes straight to the local
    // check in sttMobilarmLogin.
    TriggerIsTesMobile triggerIsTesMobile = authRepository.getTriggerIsTesMobile(request.UserName);

    if(isTesLoginUser(triggerIsTesMobile)) {
      if(authRepository.hasTesConnection()) {
        CustomResponse tesLoginCustomResponse = tesLogin(request, headers);
        if(tesLoginCustomResponse != null && tesLoginCustomResponse.isOk()) {
          // On success the TES body is parsed as a LoginResponse and synced using TES's own status
          // code.
          return dm80LoginSync(request, tesLoginCustomResponse.get_statusCode(), gson.fromJson(tesLoginCustomResponse.get_body(), LoginResponse.class));
        } else if(tesLoginCustomResponse == null || tesLoginCustomResponse.isServerError()) {
          if(restClient != null) {
            logger.debug("TES fail");
          }
          if(isTesBackupLoginUser(request, triggerIsTesMobile)) {
            return tesBackupLogin(request);
          }
        }
        if(tesLoginCustomResponse != null) {
          // The TES body is re-serialised through CustomErrorResponse, so only the fields that
          // class maps reach the app, under TES's status code.
          CustomErrorResponse errorResponse = gson.fromJson(tesLoginCustomResponse.get_body(), CustomErrorResponse.class);
          return new CustomResponse(tesLoginCustomResponse.get_statusCode(), gson.toJson(errorResponse));
        } else {
          return new CustomResponse(401,"{\"name\":\"BadCredentials\",\"statusCode\":401}");
        }
      } else {
        // With no TES connection, TES users go straight to the backup check without the
        // isTesBackupLoginUser test.
        return tesBackupLogin(request);
      }
    }
    return sttMobilarmLogin(request);
  }

  public CustomResponse handleFederatedLogin(FederatedLoginRequest request) {
    logger.debug("handle FederatedLoginRequest");
    LoginRequest loginRequest = request.loginRequest;
    LoginResponse loginResponse = request.loginResponse;
    // The status follows the login status inside the client-supplied response, 200 for OK and 400
    // otherwise, and the sync runs in both cases.
    int statusCode = loginResponse.status == LoginStatus.OK ? 200 : 400;
    return dm80LoginSync(loginRequest, statusCode, loginResponse);
  }

  private boolean isTesLoginUser(TriggerIsTesMobile triggerIsTesMobile) {
    return (TriggerIsTesMobile.Both == triggerIsTesMobile) || (TriggerIsTesMobile.None == triggerIsTesMobile);
  }

  private boolean isTesBackupLoginUser(LoginRequest request, TriggerIsTesMobile triggerIsTesMobile) {
    // Backup is allowed for Both users, or for any user with at least one department stored
    // locally.
    return (TriggerIsTesMobile.Both == triggerIsTesMobile) || isUserDepartmentInDM80(request);
  }

  private CustomResponse tesLogin(LoginRequest request, Map<String, String> headers) {
    if(restClient != null && authRepository.hasTesConnection()) {
      logger.debug("TES login.");
      return restClient.post("login", gson.toJson(request), headers);
    }
    return null;
  }

  @NotNull
  private CustomResponse tesBackupLogin(LoginRequest request) {
    logger.debug("TES backup login.");
    // The password is compared with the stored value as a lowercase hex MD5 digest.
    if(!authRepository.isTesUserValid(request.UserName, hash(request.Password))) {
      logger.debug("TES backup login failed.");
      return new CustomResponse(401,"{\"name\":\"BadCredentials\",\"statusCode\":401}");
    }

    // Here the departments and personnel id come from local data rather than from TES.
    return dm80LoginSync(request, 200, createTesBackupLoginResponse(request));
  }

  @NotNull
  private CustomResponse sttMobilarmLogin(LoginRequest request) {
    logger.debug("'STT Mobilarm login");
    if(!authRepository.isDM80UserValid(request.UserName, request.Password)) {
      logger.debug("STT Mobilarm login failed.");
      return new CustomResponse(401,"{\"name\":\"BadCredentials\",\"statusCode\":401}");
    }
    LoginResponse mobilarmLoginResponse = createMobilarmLoginResponse(request);

    // Local users get one department, fixed by DbApi constants.
    mobilarmLoginResponse.departments.add(new DepartmentAccess(DbApi.MOBILARM_LOGIN_DEPARTMENT_NAME,DbApi.MOBILARM_LOGIN_DEPARTMENT_GUID, new Role[]{Role.AlarmOp, Role.Performer}, new Module[]{Module.Alarm}));

    return dm80LoginSync(request, 200, mobilarmLoginResponse);
  }

  @NotNull
  private CustomResponse dm80LoginSync(LoginRequest request, int statusCode, LoginResponse response) {
    logger.debug("DM80 login sync");
    // Runs before dm80Login, so the user's existing tokens are revoked before the new login is
    // recorded.
    handleMultilogin(request);
    response = getDM80SpecificLoginInformation(response, request);
    String actionId = authRepository.getActionId(request.UserName, request.Password, request.PhoneNumber);
    // Only fills personnelID when the response has none, so an id already supplied, for example by
    // TES, is kept.
    setPersonelIdForDm80Users(actionId, response);
    authRepository.dm80Login(actionId, request.AppVersion, request.UserName, response.authorization, request.AppType,
        request.PhoneNumber, response.personnelName, response.personnelID.toString(), request.DeviceId);
    updateHeartBeatStatus(response.authorization);
    return new CustomResponse(statusCode, gson.toJson(response));
  }

  private void handleMultilogin(LoginRequest request) {
    // A non-null gprs id means the user is logged in on another device. That session is logged out
    // at TES, its tokens are revoked, the device is notified by push and its client record is
    // removed.
    String gprsId = authRepository.getIfUserAlreadyLoggedInWithAnotherDevice(request.UserName, request.DeviceId);
    if(gprsId != null) {
      logger.info("Multiple login for ths user: " + request.UserName);
      List<String> auths = authRepository.getAuthFor(request.UserName);
      for (String authFor : auths) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer Bearer " + authFor);
        tesLogout(header);
      }
      authRepository.revokeAuthFor(request.UserName);

      DbApi dbApi = null;
      // A DbApi is opened just for the push and shut down afterwards; an SQLException is only
      // logged, and the client record is still removed.
      try {
        dbApi = new DbApi();
        Pusher.getInstance(dbApi).pushToDevice(gprsId, request.PhoneNumber, PushType.MultipleUsersLoggedIn);
      } catch (SQLException e) {
        logger.error(e);
      }
      // dbApi stays null when its constructor threw, so there is nothing to shut down.
      if(dbApi!=null) {
        dbApi.shutdown();
        dbApi = null;
      }
      authRepository.removeRecordFromGprsClients(gprsId, request.DeviceId);
    }
  }

  private void setPersonelIdForDm80Users(String actionId, LoginResponse response) {
    if(response.personnelID==null) {
      response.personnelID = Util.dm80UserUuid(actionId);
    }
  }

  private boolean isUserDepartmentInDM80(LoginRequest request) {
    // True when the stored department list for the user has one or more entries.
    return 0 < getUserDepartmentsInDM80(request.UserName).size();
  }

  private LoginResponse createMobilarmLoginResponse(LoginRequest request) {
    LoginResponse loginResponse = new LoginResponse();
    loginResponse.status = LoginStatus.OK;
    loginResponse.departments = new ArrayList<>();
    // A signed JWT built from the request; see createAuthToken.
    loginResponse.authorization = createAuthToken(request);
    loginResponse.personnelName = request.UserName;
    loginResponse.keyLockTimeout = 0;
    loginResponse.pinCodeEnabled = false;
    loginResponse.timeToStoreFinishedVisits = 90000;
    loginResponse.requiredAppUrlAndroid = authRepository.getSystemParameter(SystemParameter.String.RequiredAndroidURL);
    loginResponse.requiredAppVersionAndroid = authRepository.getSystemParameter(SystemParameter.String.RequiredApplicationVersionAndroid);
    loginResponse.timeZone = 0;
    loginResponse.tesVersion = null;
    loginResponse.autoUpgrade = null;
    // Only this builder sets dm80Only; the TES backup response leaves it at its default.
    loginResponse.dm80Only = true;
    return loginResponse;
  }

  private LoginResponse createTesBackupLoginResponse(LoginRequest request) {
    LoginResponse loginResponse = new LoginResponse();
    loginResponse.status = LoginStatus.OK;
    loginResponse.departments = getUserDepartmentsInDM80(request.UserName);
    loginResponse.authorization = createAuthToken(request);
    // getPersonGUID must return a well-formed UUID string, otherwise UUID.fromString throws
    // IllegalArgumentException.
    loginResponse.personnelID = UUID.fromString(authRepository.getPersonGUID(request.UserName));
    loginResponse.personnelName = request.UserName;
    loginResponse.keyLockTimeout = 0;
    loginResponse.pinCodeEnabled = false;
    loginResponse.timeToStoreFinishedVisits = 90000;
    loginResponse.requiredAppUrlAndroid = authRepository.getSystemParameter(SystemParameter.String.RequiredAndroidURL);
    loginResponse.requiredAppVersionAndroid = authRepository.getSystemParameter(SystemParameter.String.RequiredApplicationVersionAndroid);
    loginResponse.timeZone = 0;
    loginResponse.tesVersion = null;
    loginResponse.autoUpgrade = null;
    return loginResponse;
  }

  private List<DepartmentAccess> getUserDepartmentsInDM80(String userName) {
    String departmentJson = authRepository.getDepartmentJson(userName);
    // A TypeToken is needed so Gson knows the list's element type, which generics erase at
    // runtime.
    Type listType = new TypeToken<ArrayList<DepartmentAccess>>(){}.getType();
    ArrayList<DepartmentAccess> departmentsWithGuid = gson.fromJson(departmentJson, listType);
    return departmentsWithGuid.stream().map(this::decorateDepartmentAccess).collect(Collectors.toList());
  }

  private DepartmentAccess decorateDepartmentAccess(DepartmentAccess departmentAccess) {
    departmentAccess.name = authRepository.getDepartmentName(departmentAccess.guid);
    // Stored roles and modules are overwritten, so every locally stored department grants only
    // Performer for Alarm.
    departmentAccess.roles = new Role[] {Role.Performer};
    departmentAccess.modules = new Module[] {Module.Alarm};
    return departmentAccess;
  }

  private String createAuthToken(LoginRequest request) {
    // LocalDate.toDate gives midnight in the default zone, so a login at 15:00 on Monday gets a
    // token that expires at 00:00 on Thursday, between two and three days later.
    return Jwts.builder().setSubject(request.UserName)
        .setExpiration(LocalDate.now().plusDays(3).toDate())
        .claim("name", request.UserName)
        .claim("appType", request.AppType)
        .claim("scope", "DM80")
        .signWith(SIGNING_KEY)
        .compact();
  }

  private String hash(String string) {
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, so the digest of non-ASCII passwords depends
      // on it.
      messageDigest.update(string.getBytes());
      String hash = toHex(messageDigest.digest());
      logger.debug("password hash computed");
      return hash;
    } catch (NoSuchAlgorithmException e) {
      logger.error("Woot, no algorithm: " + e.getMessage());
      // The null result is passed on to isTesUserValid by tesBackupLogin.
      return null;
    }
  }

  private static String toHex(byte[] hash) {
    // Two hex characters per byte, so a 16-byte digest gives 32 characters.
    char[] buf = new char[hash.length * 2];
    int x = 0;
    for(int i = 0; i < hash.length; i++) {
      // High nibble first. The mask drops sign-extended bits, so byte 0xA7 (-89) shifts to
      // 0x0FFFFFFA, masks to 10 and yields 'a', then '7'.
      buf[x++] = HEX_CHARS[(hash[i] >>> 4) & 0xf];
      buf[x++] = HEX_CHARS[ hash[i] & 0xf];
    }
    return new String(buf);
  }

  public boolean handleLogout(Map<String, String> headers) {
    // The token is read from the headers before TES logout, which uses the same headers.
    String authToken = HttpUtil.getAuthToken(headers);
    tesLogout(headers);

    boolean isDM80LogoutSuccessful = authRepository.handleLogout(authToken);
    if(isDM80LogoutSuccessful) {
      // The admin token is deleted only when the local logout succeeded.
      authRepository.deleteTokenIfAdmin(authToken);
    }

    logger.info("isDM80LogoutSuccessful=" + isDM80LogoutSuccessful);
    // Returns true whatever the TES and local outcomes; they are only logged.
    return true;
  }

  public boolean removeSsnToken(String token) {
    // The token is revoked in Firebase first, and the result reports only the local removal.
    this.fireBaseAuthenticator.revokeToken(token);
    return authRepository.removeSsnToken(token);
  }

  private void tesLogout(Map<String, String> headers) {
    if(restClient!=null && authRepository.hasTesConnection()) {
      CustomResponse tesLogout = restClient.get("logout", null, headers);
      // Only status 200 counts as success, and the outcome is logged, not returned.
      boolean isTesLogoutSuccessful = tesLogout.get_statusCode() == 200;
      logger.info("isTesLogoutSuccessful=" + isTesLogoutSuccessful);
    }
  }

  private LoginResponse getDM80SpecificLoginInformation(LoginResponse response, LoginRequest request) {
    response.monitorReminderTimeout = authRepository.getSystemParameter(SystemParameter.Int.MonitorReminderTimeout);
    response.triggerBeepSilentAlarm = authRepository.getTriggerBeepSilentAlarm(request.UserName);
    response.triggerBeepSpeechAlarm = authRepository.getTriggerBeepSpeechAlarm(request.UserName);
    response.requiredDm80AppVersionAndroid = authRepository.getSystemParameter(SystemParameter.String.RequiredDm80AppVersionAndroid);
    response.dm80 = new LoginResponse.DM80Settings();
    // The DM80 version sent to the app is fixed in code.
    response.dm80.version = "16.0";
    // Features are appended to the list that the DM80Settings constructor creates.
    response.dm80.features.addAll(authRepository.getEnabledFeatures());
    response.dm80uuid = authRepository.getDm80uuid();
    response.beaconBatteryScanInterval = authRepository.getSystemParameter(SystemParameter.Int.BeaconBatteryScanInterval);
    response.presenceReminderDuration = authRepository.getSystemParameter(SystemParameter.Int.PresenceReminderDuration);
    response.presenceReminderFrequency = authRepository.getSystemParameter(SystemParameter.Int.PresenceReminderFrequency);
    response.keepAliveInterval = authRepository.getSystemParameter(SystemParameter.Int.KeepAliveRequestInSeconds);
    response.ackPresenceReminderFrequency = authRepository.getSystemParameter(SystemParameter.Int.AckPresenceReminderFrequency);
    response.plannedVisitReminderCheckIntervalMinutes = authRepository.getSystemParameter(SystemParameter.Int.PlannedVisitReminderCheckIntervalMinutes);
    response.plannedVisitReminderDelayMinutes = authRepository.getSystemParameter(SystemParameter.Int.PlannedVisitReminderDelayMinutes);
    response.signAlarmRfid = authRepository.getSystemParameter(SystemParameter.Bool.SignAlarmRFID);
    return response;
  }

  public Optional<CustomResponse> getSsnLoginReponse(SsnLoginRequest request) {
    // The phone number identifies the care recipient, and the SSN must then match that person's
    // record.
    Optional<PersonInfo> validCareRecipient = RestApiUtility.getPersonInfo(request.phoneNumber);
    if(validCareRecipient.isPresent()) {
      PersonInfo personInfo = validCareRecipient.get();
      // clean up the non-digits
      String userId = request.ssn.replaceAll("\\D","");
      // Both numbers are reduced to digits before comparing, so "12-34" matches "1234".
      String personInfoSsn = personInfo.getSSN().replaceAll("\\D","");
      // The custom token is requested before the SSN check, so one is generated even when the
      // numbers differ.
      Optional<String> customToken = fireBaseAuthenticator.generateCustomToken(personInfo.getId());
      if(personInfoSsn.equals(userId) && customToken.isPresent()) {
        String token = customToken.get();
        SsnLoginResponse response = new SsnLoginResponse();
        response.firstName = personInfo.getFirstName();
        response.lastName = personInfo.getLastName();
        response.token = token;
        // The token is stored against the person id so that removeSsnToken can delete it later.
        authRepository.addSsnToken(personInfo.getId(), token);
        return Optional.of(new CustomResponse(200, gson.toJson(response)));
      }
    }
    // Empty when no person matches the phone number, the SSN differs or no token was generated.
    return Optional.empty();
  }
}
