/*
 * Declares the TES REST endpoints as a Retrofit interface; REST.getInstance turns it into a
 * working client whose base URL, auth header and timeouts come from REST. Each method only builds
 * a Call, and nothing is sent until execute or enqueue runs on it. Alarm lifecycle events post an
 * AlarmRequest under the alarm's id, while lookups and lists use GET with query or path values.
 */
package se.dravavia.dm80.rest.tes;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Tag;
import retrofit2.http.Url;

import se.dravavia.dm80.rest.tes.models.AlarmInfo;
import se.dravavia.dm80.rest.tes.models.AlarmReasons;
import se.dravavia.dm80.rest.tes.models.AlarmSchedulesList;
import se.dravavia.dm80.rest.tes.models.AlarmSequencesList;
import se.dravavia.dm80.rest.tes.models.DaySchedule;
import se.dravavia.dm80.rest.tes.models.ExternalConnectionDTO;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.models.TesAlarmSequence;
import se.dravavia.dm80.rest.tes.models.TesAlarmSequenceList;
import se.dravavia.dm80.rest.tes.models.TesAlarmZoneDTO;
import se.dravavia.dm80.rest.tes.requests.AlarmMessageRequest;
import se.dravavia.dm80.rest.tes.requests.AlarmRequest;
import se.dravavia.dm80.rest.tes.requests.LoginRequest;
import se.dravavia.dm80.rest.tes.responses.AlarmResponse;
import se.dravavia.dm80.rest.tes.responses.CheckConnectionData;
import se.dravavia.dm80.rest.tes.responses.DepartmentAlarmResponse;
import se.dravavia.dm80.rest.tes.responses.LoginResponse;
import se.dravavia.dm80.rest.tes.responses.TESBackupAccountsResponse;

public interface TESRest {

    //API calls to TES
    @GET("parameters/alarmreasons")
    Call<AlarmReasons> listAlarmReasons();

    @GET("alarms/accounts")
    Call<TESBackupAccountsResponse> getAccountsWithAlarmDepartmentsToBackup();

    @GET("alarms/departments")
    Call<DepartmentAlarmResponse> getDepartmentsWithAlarmModule();

    /**
     * Both values go into the query string, as in persons/find?id=...&alarmcode=...; Retrofit
     * leaves a null argument out of the URL.
     */
    @GET("persons/find")
    Call<PersonInfo> personInfoByAlarmCode(@Query("id") String phoneNumber, @Query("alarmcode") String alarmCode);

    @POST("alarms/")
    Call<AlarmResponse> registerAlarmMessage(@Body AlarmMessageRequest request);

    /**
     * {alarmId} is replaced by the URL-encoded alarmId argument, and the request body is written
     * as JSON by the Gson converter set up in REST.
     */
    @POST("alarms/{alarmId}/rejected")
    Call<AlarmResponse> registerAlarmRejected(@Path("alarmId") String alarmId, @Body AlarmRequest request);

    @POST("alarms/{alarmId}/assigned")
    Call<AlarmResponse> registerAlarmAssigned(@Path("alarmId") String alarmId, @Body AlarmRequest request);

    @POST("alarms/{alarmId}/callconnected")
    Call<AlarmResponse> registerCallConnected(@Path("alarmId") String alarmId, @Body AlarmRequest request);

    @POST("alarms/{alarmId}/callended")
    Call<AlarmResponse> registerAlarmCallEnded(@Path("alarmId") String alarmId, @Body AlarmRequest request);

    @POST("alarms/{alarmId}/presence")
    Call<AlarmResponse> registerAlarmPresence(@Path("alarmId") String alarmId, @Body AlarmRequest request);

    @POST("alarms/{alarmId}/start")
    Call<AlarmResponse> registerAlarmStart(@Path("alarmId") String alarmId, @Body AlarmRequest request);
    /**
     * Unlike the other alarm events, done and accepted also send the station GUID in a per-call
     * Department header.
     */
    @POST("alarms/{alarmId}/done")
    Call<AlarmResponse> registerAlarmDone(@Path("alarmId") String alarmId, @Body AlarmRequest request,
                                          @Header("Department") String stationGuid);

    @POST("alarms/{alarmId}/accepted")
    Call<AlarmResponse> registerAlarmAccepted(@Path("alarmId") String alarmId, @Body AlarmRequest request,
                                              @Header("Department") String stationGuid);

    @POST("alarms/{alarmId}/timedout")
    Call<AlarmResponse> registerAlarmTimedOut(@Path("alarmId") String alarmId, @Body AlarmRequest request);

    @POST("alarms/{alarmId}/paged")
    Call<AlarmResponse> registerAlarmPaged(@Path("alarmId") String alarmId, @Body AlarmRequest request);

    @POST("login")
    Call<LoginResponse> login(@Body LoginRequest request);

    @GET("/logout")
    Call<Void> logout(@Tag String test);

    @GET("alarms/persons")
    Call<List<PersonInfo>> getPatientsWitAlarmCode();

    @GET("ping")
    Call<CheckConnectionData> ping();

    /**
     * With Call<Void> the response body is discarded, so success is judged from the response
     * status alone.
     */
    @POST("alarms/alarmSchedules")
    Call<Void> postAlarmSchedules(@Body AlarmSchedulesList alarmSchedules);

    @POST("alarms/sequences")
    Call<Void> postAlarmSequences(@Body AlarmSequencesList alarmSequences);

    @GET("alarms/sequences/{sequenceId}")
    Call<TesAlarmSequence> getTesAlarmSequence(@Path("sequenceId") String sequenceId);

    @GET("alarms/sequences")
    Call<TesAlarmSequenceList> getAllTesAlarmSequences();

    @GET("alarms/dayschedules")
    Call<List<DaySchedule>> getDaySchedules();

    /**
     * Time is sent as a plain string, so its format is whatever the caller builds.
     */
    @GET("alarms/alarminfo")
    Call<AlarmInfo> getAlarmInfo(@Query("alarmCode") String alarmCode, @Query("time") String time);

    @POST("alarms/wlr")
    Call<Void> wlrLoging(@Body ExternalConnectionDTO connectionInfo);

    @GET
    Call<Void> checkToken(@Url String url, @QueryMap Map<String, String> params);

    @GET("alarms/alarmzones")
    Call<List<TesAlarmZoneDTO>> getAllAlarmZones();
}
