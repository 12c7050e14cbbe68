package se.dravavia.dm80.rest.services;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import se.dravavia.dm80.rest.infrastructure.HttpUtil;
import se.dravavia.dm80.rest.repositories.DiverseRepository;
import se.dravavia.dm80.rest.tes.CustomHttpTools.CustomResponse;
import se.dravavia.dm80.rest.tes.CustomHttpTools.CustomRestClient;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.models.AlarmLog;
import se.dravavia.dm80.rest.tes.models.AlarmReasons;
import se.dravavia.dm80.rest.tes.models.ColleagueDto;
import se.dravavia.dm80.rest.tes.models.RegisterDepartmentDTO;
import se.dravavia.dm80.rest.tes.requests.RegisterDepartmentRequest;
import se.dravavia.dm80.rest.tes.requests.RegisterTokenRequest;

public class DiverseService extends SuperService {
	private static Logger log = Logger.getLogger(DiverseService.class);
	private final DiverseRepository diverseRepository;
	private final TESRest tesRest;
	private final CustomRestClient customRestClient;
	/**
	 * One Gson instance is shared; Gson is thread-safe, so concurrent requests may use it.
	 */
	private final Gson gson = new Gson();

	public DiverseService(DiverseRepository diverseRepository, TESRest tesRest,
	                      CustomRestClient customRestClient) {
		super(diverseRepository);
		this.tesRest = tesRest;
		this.diverseRepository = diverseRepository;
		this.customRestClient = customRestClient;
	}

	/**
	 * This method registers a push notification token
	 *
	 * @param tRequest  request containing the push token
	 * @param authToken valid authentication token
	 * @return true = successful registration, false = failed
	 */
	public boolean registerPushNotificationToken(RegisterTokenRequest tRequest, String authToken) {
		return diverseRepository.registerPushNotificationToken(tRequest.token, authToken);
	}

	/**
	 * This method registers a new department
	 * note: the request is also posted to TES when connected
	 *
	 * @param request     {@link RegisterDepartmentRequest} containing department information
	 * @param httpHeaders HTTP Header
	 * @return the registered department info
	 */
	public RegisterDepartmentDTO registerDepartment(RegisterDepartmentRequest request,
	                                                Map<String, String> httpHeaders, String departmentName) { // NOSONAR
		// The TES post runs first and its response is ignored; the local registration below
		// happens whether or not TES accepted it.
		if (diverseRepository.hasTesConnection())
			customRestClient.post("/colleagues/department", gson.toJson(request), httpHeaders);

		return diverseRepository.registerDepartment(HttpUtil.getAuthToken(httpHeaders), request.department, departmentName);
	}

	/**
	 * This method returns all available readble alarmreasons. Note, this will
	 * fall back to the local repository if TES is not reachable
	 *
	 * @return List of alarmreasons {@link AlarmReasons}
	 */
	public AlarmReasons getAlarmReasons(Map<String, String> httpHeaders) { // NOSONAR
		// Only a non-null response with status 200 counts as success; any other outcome falls
		// through to the locally stored reasons.
		if (diverseRepository.hasTesConnection()) {
			CustomResponse response = customRestClient.get("/parameters/alarmreasons", null, httpHeaders);
			if (response != null && response.get_statusCode() == 200) {
				AlarmReasons rd = gson.fromJson(response.get_body(), AlarmReasons.class);

				// Storing the fetched reasons keeps the local copy current, so the fallback
				// returns the last list TES delivered.
				diverseRepository.saveAlarmReason(rd);

				return rd;
			}
		}

		return diverseRepository.getAlarmReasons();
	}

	/**
	 * This method returns the alarmlog
	 *
	 * @param httpHeaders HTTP Header
	 * @return Returns a list of alarmlog {@link AlarmLog}
	 */
	public List<AlarmLog> getAlarmLog(Map<String, String> httpHeaders) { // NOSONAR
		return diverseRepository.getAlarmLog(HttpUtil.getDepartment(httpHeaders), HttpUtil.getAuthToken(httpHeaders));
	}

	/**
	 * This method returns the colleagues that belong to the
	 * given department
	 *
	 * @param httpHeaders HTTP Header
	 * @return {@link ColleagueDto}
	 */
	public List<ColleagueDto> getColleagues(Map<String, String> httpHeaders) {
		// The department is read from the request headers, not from the token.
		return diverseRepository.getColleauges(HttpUtil.getDepartment(httpHeaders), HttpUtil.getAuthToken(httpHeaders));
	}


	/**
	 * Unlike getColleagues, this is not limited to a department; only the auth token is passed.
	 */
	public List<ColleagueDto> getAllColleagues(Map<String, String> httpHeaders) {
		return diverseRepository.getAllColleauges(HttpUtil.getAuthToken(httpHeaders));
	}

	public List<ColleagueDto> getAdminColleauges(Map<String, String> httpHeaders) {
		return diverseRepository.getAdminColleauges(HttpUtil.getAuthToken(httpHeaders));
	}

	public String getNetworkType() {
		return diverseRepository.getNetworkType();
	}

}
