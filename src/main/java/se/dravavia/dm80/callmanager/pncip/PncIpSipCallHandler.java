/*
 * Pairs two incoming SIP calls into one Asterisk bridge through AGI and the manager interface. A
 * call with no global variable for its channel or extension registers as the care phone in
 * callMap, keyed by the host part of its "from" parameter. A call whose variable holds a value
 * waits for the entry under that value, adds itself as operator and sends a BridgeAction whose
 * action id is the key. onResponse marks the entry bridged, and onManagerEvent removes it on
 * hangup, which ends both sides' waits. callMap and the Bridge objects are shared between AGI
 * threads and the manager event thread.
 */
package se.dravavia.dm80.callmanager.pncip;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionState;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.SendActionCallback;
import org.asteriskjava.manager.action.BridgeAction;
import org.asteriskjava.manager.event.BridgeEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.response.ManagerResponse;

import se.dravavia.dm80.callmanager.everything.AsteriskAnalogChannel;
import se.dravavia.dm80.callmanager.everything.Answer;
import se.dravavia.dm80.callmanager.everything.CallManagerSettings;
import se.dravavia.dm80.common.logger.SttLogger;

public class PncIpSipCallHandler extends BaseAgiScript implements SendActionCallback, ManagerEventListener {

	/** SttLogger instance. */
	private final SttLogger logger = SttLogger.getLogger(Answer.class);
	/**
	 * Logged in during construction and used for global variable lookups; shut down when the
	 * manager connection can't be verified.
	 */
	private final DefaultAsteriskServer asteriskServer;
	private final ManagerConnection managerConnection;
	/**
	 * How long a service call waits, from its own start, for a care phone entry and for the bridge
	 * response.
	 */
	private final long TIMEOUT_BRIDGE_MS;
	/**
	 * Maximum call duration after bridging, converted from minutes, e.g. 30 minutes gives 30 * 60
	 * * 1000 = 1,800,000 ms.
	 */
	private final long TIMEOUT_CALL_MS;
	/**
	 * Sleep between checks in the bridge and care phone wait loops.
	 */
	private final int POLL_TIME_MS;
	private final String FROM = "from";
	// AGI environment variable names meaningful in this context

	private ConcurrentHashMap<String, Bridge> callMap = new ConcurrentHashMap<String, Bridge>();

	// number of service calls currently running; guarded by this
	private int activeCalls = 0;

	/**
	 * One pairing in callMap: carephone is set at creation and operator is added later by the
	 * operator's service call. The accessors are synchronized because the bridged flag is written
	 * by the manager callback thread and read by waiting AGI threads.
	 */
	private class Bridge {
		boolean bridged = false;
		String operator = null;
		String carephone = null;
		
		Bridge(String operator, String carephone) {
			this.operator = operator;
			this.carephone = carephone;
		}
		
		synchronized String getOperator() {
			return operator;
		}

		synchronized void setOperator(String operator) {
			this.operator = operator;
		}
		
		synchronized String getCarephone() {
			return carephone;
		}
		
		synchronized boolean getBridged() {
			return bridged;
		}
		
		synchronized void setBridged(boolean bridged) {
			this.bridged = bridged;
		}
	}
	
	// do actual bridging
	private void makeBridge(String key, String operator, String carephone) {
		// The action id is the callMap key, so onResponse can find this Bridge through
		// response.getActionId().
		BridgeAction action = new BridgeAction(operator, carephone);
		action.setActionId(key);
		try {
			logger.info("Bridge '" + operator + "' with '" + carephone + "'");
			// Sent asynchronously with this as callback; a send failure is only logged, so the
			// waiting caller then times out in waitForBridge.
			managerConnection.sendAction(action, this);
		} catch (Exception e) {
			logger.info("Bridge exception: " + e.getMessage());
		}
	}
	
	// find the key in the bridge map associated with a certain channel (channel is either operator channel or carephone channel)
	private String getBridgeKeyFromChannel(String channel) {
		// Linear scan that returns the key of the first entry whose care phone or operator channel
		// equals the given channel, or null when none does.
		for(Map.Entry<String, Bridge> entry: callMap.entrySet()) {
			Bridge b = entry.getValue();
			String ph = b.getCarephone();
			String op = b.getOperator();
			if (ph != null && channel.equals(ph)) {
				return entry.getKey();
			}
			if (op != null && channel.equals(op)) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	// remove a bridge from the map. The associated channel (either operator channel or carephone channel) is used as the key
	private Bridge removeBridgeByChannel(String channel) {
		// A key that is missing, or already removed by another thread, gives null.
		String key = getBridgeKeyFromChannel(channel);
		if (key == null) {
			return null;
		}
		return callMap.remove(key);
	}
	
	// attempt to wait for bridge to be established
	private boolean waitForBridge(Bridge bridge, long t0) {
		// Polls every POLL_TIME_MS until TIMEOUT_BRIDGE_MS has passed since t0, e.g. 10000 ms with
		// 200 ms polls gives about 50 checks; an interrupt is ignored and the loop goes on.
		while(System.currentTimeMillis() - t0 < TIMEOUT_BRIDGE_MS) {
			if (bridge.getBridged()) {
				return true;
			}
			try {
				Thread.sleep(POLL_TIME_MS);
			} catch (InterruptedException e) {
			}
		}
		return false;
	}
	
	// attempt to wait for carephone to be registered in map
	private Bridge waitForCarePhone(String key, long t0) {
		// Returns as soon as any entry exists under the key, whether it was put by a care phone
		// call or by the CH: branch of service.
		while(System.currentTimeMillis() - t0 < TIMEOUT_BRIDGE_MS) {
			Bridge b = callMap.get(key);
			if (b != null) {
				return b;
			}
			try {
				Thread.sleep(POLL_TIME_MS);
			} catch (InterruptedException e) {
			}
		}
		return null;
	}	
	
	// attempt to wait for call to be completed. We can assume completion if the callerId is deleted from the map
	private boolean waitForCallDone(String key, long t0) {
		while (System.currentTimeMillis() - t0 < TIMEOUT_CALL_MS) {
			// The key leaves the map when a hangup on either bridged channel reaches
			// onManagerEvent, or when the other side's service call removes it after a timeout.
			if (!callMap.containsKey(key)) {
				return true;
			}
		}
		return false;
	}
	
	// make sure we are connected to asterisk manager interface
	private synchronized boolean verifyManagerConnection() {
		logger.debug("state of managerConnection " + managerConnection.getState());
		// Logs in only from INITIAL or DISCONNECTED; other states are left as they are, and the
		// result is true only when the final state is CONNECTED.
		if(managerConnection.getState() == ManagerConnectionState.INITIAL || managerConnection.getState() == ManagerConnectionState.DISCONNECTED) {
			try {
				logger.debug("McuSipCallHandler.service(): managerConnection.login()");
				managerConnection.login();
			} catch (Exception e) {
				logger.debug("verifyManagerConnection error " + e.getMessage());
				return false;
			}
			while (managerConnection.getState() == ManagerConnectionState.CONNECTING) {
			}
		}
		return managerConnection.getState() == ManagerConnectionState.CONNECTED;		
	}
	
	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		try {
			synchronized (this) {
				// Counted before any early return so the decrement in finally matches on every
				// path.
				activeCalls++;
			}
			if (!verifyManagerConnection()) {
				logger.info("Was not able to get a valid manager connection ");
				asteriskServer.shutdown();
				channel.hangup();
				return;
			}
			logger.info("Answer call from " + request.getChannel() + " " + request.getExtension());
			channel.answer();
			boolean foundUsingExtension = false;
			long t0 = System.currentTimeMillis();
			String callerChannel = request.getChannel();
			String callerExtension = request.getExtension();
			// The global variable is looked up by channel name first and by extension second;
			// foundUsingExtension records which one to clear after bridging.
			String callerValue = asteriskServer.getGlobalVariable(callerChannel);
			if (callerValue == null) {
				logger.debug("No callerValue based on channel, trying extension");
				callerValue = asteriskServer.getGlobalVariable(callerExtension);
				if (callerValue != null) {
					foundUsingExtension = true;
				}
			}
			logger.debug("callerValue is: " + callerValue);
			boolean hasCarePhoneChannel = false;
			// Values shorter than three characters are left as they are, so "+" reaches the check
			// below unchanged.
			if (callerValue != null && callerValue.length() >= 3) {
				if (callerValue.startsWith("IP:")) {
					logger.debug("Value type is IP");
				} else if(callerValue.startsWith("CH:")) {
					logger.debug("Value type is CHANNEL");
					hasCarePhoneChannel = true;
				}
				callerValue = (callerValue.substring(3)).split(":")[0];
			}
			String callerIp = request.getParameter(FROM);
			if (callerIp != null) {
				callerIp = callerIp.split(":")[0];
			}
			logger.debug("CallerIP is resolved to '" + callerIp + "' callerValue is '" + callerValue + "'");
			if (callerValue == null || callerValue.length() == 0) {
				// if no careNumber found, treat this incoming call as a care phone
				logger.debug("Treating incoming as carephone and putting " + callerIp + " -> " + callerChannel + " in map");
				Bridge bridge = new Bridge(null, callerChannel);
				// Replaces any earlier entry for the same address.
				callMap.put(callerIp, bridge);
				boolean gotBridge = waitForBridge(bridge, t0);
				if (!gotBridge) {
					logger.info("Call from " + callerIp + " did not result in bridge within timeout of " + (TIMEOUT_BRIDGE_MS / 1000) + " seconds");
					callMap.remove(callerIp);
					return;
				}
				// The call timeout is measured from the moment of bridging, not from the start of
				// the call.
				t0 = System.currentTimeMillis();
				boolean callSuccess = waitForCallDone(callerIp, t0);
				if (!callSuccess) {
					logger.info("Call timed out after " + (TIMEOUT_CALL_MS/1000)/60 + " minutes");
					callMap.remove(callerIp);
				}
				logger.debug("Carephone call from " + callerIp + " should have been handled OK");
				return;
			}
			if (callerValue.equals("+")) {
				logger.debug("No certain bridge information, not sure what to do...");
				return;
			}
			if (hasCarePhoneChannel) {
				// A CH: value names the care phone channel directly, so the entry is created here
				// and the wait below finds it at once.
				callMap.put(callerValue, new Bridge(null, callerValue));	
			}			
			logger.debug("Waiting for " + callerValue + " to show up in callmap");
			Bridge bridge = waitForCarePhone(callerValue, t0);
			if (bridge == null) {
				logger.info("No bridge found within timeout of " + (TIMEOUT_BRIDGE_MS / 1000) + " seconds");
				return;
			}
			logger.debug("Found bridge information for " + callerValue);
			bridge.setOperator(callerChannel);
			makeBridge(callerValue, bridge.getOperator(), bridge.getCarephone());
			// Uses the original t0, so the time already spent waiting for the care phone counts
			// against the bridge timeout.
			boolean gotBridge = waitForBridge(bridge, t0);
			if (!gotBridge) {
				logger.info("Did not get a bridge");
				return;
			}
			logger.debug("Call bridged, waiting for call to finish");
			// Clears whichever global variable supplied the value, so a later call on that channel
			// or extension finds none there.
			if (foundUsingExtension) {
				asteriskServer.setGlobalVariable(callerExtension, null);
			} else {
				asteriskServer.setGlobalVariable(callerChannel, null);
			}
			t0 = System.currentTimeMillis();
			// Care phone and operator wait on the same key, so one hangup removal ends both waits.
			boolean callSuccess = waitForCallDone(callerValue, t0);
			if (callSuccess) {
				logger.debug("PNC Call should have been handled OK");
				return;
			}
			logger.info("PNC call timed out after " + (TIMEOUT_CALL_MS/1000)/60 + " minutes");
		} catch (AgiException e) {
			logger.info("AgiException: " + e.getMessage());
		} catch (Exception e) {
			logger.info("Something bad happened: " + e);
		} finally {
			// Runs on every exit path. The shared manager connection is logged off only when no
			// other service call is running, and the next service call logs in again through
			// verifyManagerConnection. The count drops before the hangup, which throws when the
			// caller has already hung up.
			synchronized (this) {
				activeCalls--;
				if (activeCalls == 0 && managerConnection.getState() == ManagerConnectionState.CONNECTED) {
					managerConnection.logoff();
				}
			}
			channel.hangup();
		}
	}
	
	/**
	 * Logs in to the manager interface on localhost and registers this handler for manager events
	 * before reading the timeouts from the settings singleton.
	 */
	public PncIpSipCallHandler() {
		// create connection to asterisk server
		super();
		logger.debug("Creating new McuSipCallHandler");
		asteriskServer = AsteriskAnalogChannel.loggedInAsteriskServer("localhost", "stt", "MANAGER_PASSWORD_PLACEHOLDER");
		managerConnection = asteriskServer.getManagerConnection();
		managerConnection.addEventListener(this);
		CallManagerSettings settings = CallManagerSettings.getInstance();
		TIMEOUT_BRIDGE_MS = settings.get(CallManagerSettings.CallManagerInt.TIMEOUT_BRIDGE_MS);
		TIMEOUT_CALL_MS = settings.get(CallManagerSettings.CallManagerInt.MAXSPEECHTIME_MINUTES) * 60 * 1000;
		POLL_TIME_MS = settings.get(CallManagerSettings.CallManagerInt.POLL_TIME_MS);
		logger.info("McuSipCallHandler bridge timout: " + TIMEOUT_BRIDGE_MS + " ms");
		logger.info("McuSipCallHandler Call timout: " + (TIMEOUT_CALL_MS/1000/60) + " min");
		logger.info("McuSipCallHandler Poll time: " + POLL_TIME_MS + " ms");
	}

	@Override
	public void onResponse(ManagerResponse response) {
		// Any other response is only logged; the entry stays unbridged and the operator's service
		// call times out.
		if (response.getResponse().equals("Success")) {
			Bridge b = callMap.get(response.getActionId());
			if(b != null) {
				b.setBridged(true);
				logger.info("Bridge command successfull: " + response.getMessage());
			} else {
				logger.info("Bridge successful, but bridge not found");
			}
		} else {
			logger.info("Bridge for " + response.getActionId() + " failed: " + response.getMessage());
		}
	}

	@Override
	public void onManagerEvent(ManagerEvent event) {
		// A hangup on either channel of a pairing removes the whole entry; hangups on channels not
		// in the map change nothing.
		if (event instanceof HangupEvent) {
			HangupEvent hup = (HangupEvent) event;
			logger.info("Hangup on " + hup.getChannel() + " caused by " + hup.getCauseTxt());
			Bridge b = removeBridgeByChannel(hup.getChannel());
			if (b != null) {
				logger.info("The hangup resulted in removal of bridge between " + b.carephone + " and " + b.operator);
				logger.info("Currently " + callMap.size() + " entries in callMap");
			}
		} else if (event instanceof BridgeEvent) {
			// Bridge state events are only logged; the bridged flag is set from the action
			// response instead.
			BridgeEvent b = (BridgeEvent) event;
			logger.info("State for bridge between " + b.getChannel1() + " and " + b.getChannel2() + " is " + b.getBridgeState());
		}
	}

}
