package se.dravavia.dm80.callmanager.mcu;

import java.util.Arrays;
import java.util.List;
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
import org.asteriskjava.manager.action.HangupAction;
import org.asteriskjava.manager.event.BridgeEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.response.ManagerResponse;

import se.dravavia.dm80.callmanager.everything.AsteriskAnalogChannel;
import se.dravavia.dm80.callmanager.everything.CallManagerSettings;
import se.dravavia.dm80.common.logger.SttLogger;

/**
 * AGI script that pairs a carephone call with an operator call. Both calls meet through callMap,
 * so their service() calls must run on the same instance. Bridge results and hangups reach this
 * same instance through onResponse and onManagerEvent.
 */
public class McuSipCallHandler extends BaseAgiScript implements SendActionCallback, ManagerEventListener
{
	/* Externally provided values */
	private final SttLogger logger = SttLogger.getLogger(getClass());	
	private final DefaultAsteriskServer asteriskServer;
	private final ManagerConnection managerConnection;
    private final long TIMEOUT_BRIDGE_MS; // While waiting for bridge
    private final long TIMEOUT_CALL_MS; // While waiting for bridged call to finish
    private final int POLL_TIME_MS;
    
    /* Variables used in the call scenario */
    private final String FROM = "from";
    /**
     * These are Asterisk's reserved dialplan extensions. Calls to them are hung up without being
     * answered.
     */
    private final List<String> ASTERISK_EXTENSIONS = Arrays.asList("h", "i", "t", "T", "failed", "fax", "talk", "a"); 
  
    /**
     * Private bridge class to keep track of the two
     * parties wanting to talk to each other. 
     * Operator is the operator channel.
     * carephone is the IP address or channel of the carephone.
     */
    private class Bridge 
    {
    	/**
    	 * Set only by onResponse, when a successful response carries this bridge's callMap key as
    	 * its action id.
    	 */
    	boolean bridged = false;
    	String operator = null;
    	String carephone = null;
    	
    	Bridge(String operator, String carephone)
    	{
    		this.operator = operator;
    		this.carephone = carephone;
    	}

    	synchronized String getOperator()
		{
			return operator;
		}

    	synchronized void setOperator(String operator)
		{
			this.operator = operator;
		}

		synchronized String getCarephone()
		{
			return carephone;
		}

		synchronized boolean getBridged()
		{
			return bridged;
		}

		synchronized void setBridged(boolean bridged)
		{
			this.bridged = bridged;
		}

    }
    
    /**
     * Perform bridge between the two nodes using
     * the manager connection.
	 * @param key
	 * @param operator
	 * @param carephone
     */
    private void makeBridge(String key, String operator, String carephone)
    {
        // The action id is the callMap key, which lets onResponse find the bridge this response
        // belongs to.
        BridgeAction action = new BridgeAction(operator, carephone);
        action.setActionId(key);
    	try
    	{
    		logger.info("Bridge '" + operator + "' with '" + carephone + "'");
    		managerConnection.sendAction(action, this);
    		// Runs only if sendAction did not throw. Any exception here is only logged, so the
    		// waiting call then runs into the bridge timeout.
    		asteriskServer.setGlobalVariable(getSimpleOperatorName(operator), carephone);
    	}
    	catch (Exception e)
    	{
    		logger.info("Bridge exception: " + e.getMessage());
    	}
    }
       
    /**
     * Returns the name we use to identify the operator: "OPERATOR_"
     * followed by the part of the channel between the slash and the dash.
     * @param operatorChannelName
     * @return
     */
    private String getSimpleOperatorName(String operatorChannelName)
    {
    	// For "SIP/1001-0000002a" this gives "OPERATOR_1001". The name needs a '-' after the '/',
    	// or substring throws.
    	int startIndex = operatorChannelName.indexOf("/");
    	int endIndex = operatorChannelName.indexOf("-");
    	String operatorId = operatorChannelName.substring(startIndex + 1, endIndex);
    	return "OPERATOR_".concat(operatorId);
    }
         
    /**
     * Find and return the key of the bridge in callMap that
     * matches the channel.
     * @param channel
     * @return
     */
    private String getBridgeKeyFromChannel(String channel)
    {
    	// Matches either party's channel and returns the first hit. ConcurrentHashMap gives no
    	// iteration order, so a channel held by two bridges may resolve to either one.
    	for (Map.Entry<String, Bridge> entry : callMap.entrySet())
    	{
    		Bridge b = entry.getValue();
    		String ph = b.getCarephone();
    		String op = b.getOperator();   		
    		if (ph != null && channel.equals(ph))
    			return entry.getKey();
    		else if (op != null && channel.equals(op))
    			return entry.getKey();
    	}
    	return null;
    }
    
    /**
     * Remove a bridge from the callMap. Used once a call
     * has been terminated and need to be removed from the
     * map.
     * @param channel
     * @return
     */
    private Bridge removeBridgeByChannel(String channel)
    {
    	String key = getBridgeKeyFromChannel(channel);
    	if (key == null)
    		return null;
		return callMap.remove(key);
    }
    
    /**
     * This call waits until we get a bridge, or until
     * a timeout triggers.
     * @param bridge
     * @return true if bridge found
     */
    private boolean waitForBridge(Bridge bridge, long t0)
    {
    	// t0 is the caller's start time, so time spent before this call counts against
    	// TIMEOUT_BRIDGE_MS. An interrupt only cuts the current sleep short.
    	while (System.currentTimeMillis() - t0 < TIMEOUT_BRIDGE_MS)
    	{
    		if (bridge.getBridged())
    		{
    			return true;
    		}
    		else
    		{
    			try
				{
					Thread.sleep(POLL_TIME_MS);
				}
    			catch (InterruptedException e) { }
    		}
    	}
    	return false;
    }
    
    /**
     * Wait until the carephone shows up in the callMap.
     * @param key
     * @param t0
     * @return the bridge, or null on timeout
     */
    private Bridge waitForCarePhone(String key, long t0)
    {
    	while (System.currentTimeMillis() - t0 < TIMEOUT_BRIDGE_MS)
    	{
    		Bridge b = callMap.get(key);
    		if (b != null)
    		{
    			return b;
    		}
    		else
    		{
    			try
				{
					Thread.sleep(POLL_TIME_MS);
				}
    			catch (InterruptedException e) { }
    		}    		
    	}
    	return null;
    }
    
    /**
     * This is the services last function, waiting
     * for the call to end, i.e. until the bridge has been
     * removed from the callMap or the call timeout triggers.
     * @param key
     * @param t0
     * @return false if the call timed out
     */
    private boolean waitForCallDone(String key, long t0)
    {
    	// The key goes away when onManagerEvent handles a hangup on either channel of the bridge.
    	while (System.currentTimeMillis() - t0 < TIMEOUT_CALL_MS)
    	{
    		if (!callMap.containsKey(key))
    			return true;
    	}
    	return false;
    }
   
    /**
     * Verifies a working connection to asterisk
     */
    private synchronized boolean verifyManagerConnection()
    {
    	logger.debug("state of managerConnection " + managerConnection.getState());
		// Only INITIAL and DISCONNECTED trigger a login. Any other state fails unless it is
		// already CONNECTED. The method is synchronized so concurrent calls do not log in at the
		// same time.
		if (managerConnection.getState() == ManagerConnectionState.INITIAL ||
    		managerConnection.getState() == ManagerConnectionState.DISCONNECTED)
    	{
    		try
    		{
    			logger.debug("McuSipCallHandler.service(): managerConnection.login()");
    			managerConnection.login();
    		}
    		catch (Exception e)
    		{
    			logger.debug("verifyManagerConnection error " + e.getMessage());
    			return false;
    		}
    		while(managerConnection.getState() == ManagerConnectionState.CONNECTING) {}
    	}
    	if (managerConnection.getState() == ManagerConnectionState.CONNECTED)
    		return true;
    	return false;
    }   
    
    
    /**
     * HashMap with bridge to be made, and bridges made. We use a generic string
     * as the key, this since we have one name as a call may come from outside
     * a MCU and hence have no channel.
     */
    private ConcurrentHashMap<String, Bridge> callMap;

    /** Number of service() calls in progress, guarded by this. */
    private int activeCalls = 0;
    
    /**
     * With no global variable for the caller, this call is the carephone side: it registers under
     * its IP and waits for an operator call to bridge it. A value of "+" is hung up. Any other
     * value makes this the operator side, which looks up the carephone entry under that value and
     * bridges to it. The last call in progress logs the manager connection off in finally, and the
     * next call logs in again.
     */
    public void service(AgiRequest request, AgiChannel channel) throws AgiException
    {
    	synchronized (this)
    	{
    		activeCalls++;
    	}
    	try
    	{
    		if (!verifyManagerConnection())
    		{
    			logger.info("Was not able to get a valid manager connection ");
    			asteriskServer.shutdown();
    			channel.hangup();	
    			return;
    		}
	
    		logger.info("Answer call from " + request.getChannel() + " " + request.getExtension());

    		// See if we got a blacklisted caller ...
    		if (ASTERISK_EXTENSIONS.contains(request.getExtension()))
    		{
    			logger.info("Found extension in blacklist, likely a hangup");
    			channel.hangup();	
    			return;
    		}    

    		// Answer the call
    		channel.answer();
    
    		boolean foundUsingExtension = false;
    	
    		// Initialize timer
    		long t0 = System.currentTimeMillis();

    		// See if we have a bridge to make for this
    		String callerChannel = request.getChannel();
    		String callerExtension = request.getExtension();
    
    		// The channel is tried first, then the extension. foundUsingExtension records which
    		// variable to clear once bridged. An empty value from the extension still counts as
    		// found.
    		String callerValue = asteriskServer.getGlobalVariable(callerChannel);
    		if (callerValue == null || callerValue.length() == 0)
    		{
    			logger.debug("No callerValue based on channel, trying extension");
    			callerValue = asteriskServer.getGlobalVariable(callerExtension);
    			if (callerValue != null)
    				foundUsingExtension = true;
    		}
    		
    		logger.debug("callerValue is: " + callerValue);
    		
    		// Parse callerValue, starting with type specification
    		boolean hasCarePhoneChannel = false;
    		if (callerValue != null && callerValue.length() >= 3)
    		{
    			if (callerValue.startsWith("IP:"))
    			{
    				logger.debug("Value type is IP");
    			}
    			else if (callerValue.startsWith("CH:"))
    			{
    				logger.debug("Value type is CHANNEL");
    				hasCarePhoneChannel = true;
    			}
    			// Remove type information and port, if present. This
    			// way we get the same key no matter what port that is used
    			callerValue = callerValue.substring(3).split(":")[0];
    		}
    	
    		// We need calleraddress no matter what happens. The point is that 
    		// if callerValue is null then we have a SIP phone, if not
    		// then we have an operator when we get here
    		String callerIp = request.getParameter(FROM); 
    		if(callerIp != null)
    			callerIp = callerIp.split(":")[0];
  
    		// Log caller IP before we continue  
    		logger.debug("CallerIP is resolved to '" + callerIp + "' callerValue is '" + callerValue + "'");
    					
    		if (callerValue == null || callerValue.length() == 0)
    		{
    			logger.debug("Putting " + callerIp + " -> " + callerChannel + " in map");
    			// Operator stays null until the operator-side call fills it in with setOperator.
    			Bridge bridge = new Bridge(null, callerChannel);
    			callMap.put(callerIp, bridge);
    			
    			// Now see if we have any luck...
        		boolean gotBridge = waitForBridge(bridge, t0);
        		
        		// No luck, abort
        		if (!gotBridge)
        		{
        			logger.info("Call from " + callerIp + " did not result in bridge " +
        					"within timeout of " + TIMEOUT_BRIDGE_MS / 1000 + " seconds");
        			// Removed so a late operator call does not bridge to a caller that has given
        			// up.
        			callMap.remove(callerIp);
        			channel.hangup();	
        			return;
        		}
        		else
        		{
        			// The call-length limit counts from when the bridge was made, not from when
        			// the call arrived.
        			t0 = System.currentTimeMillis();
        			boolean callSuccess = waitForCallDone(callerIp, t0);
        			if (!callSuccess)
        			{
        				logger.info("Call timed out after " + TIMEOUT_CALL_MS / 1000 / 60 + " minutes");
        				callMap.remove(callerIp);
        			}
        			logger.debug("Carephone call from " + callerIp + 
        					" should have been handled OK");
            	}
    		} 
    		// A return value of '+' means we got no bridge information available,
    		// which means that we have an unknown source. Let's terminate those
    		// immediately.
    		else if (callerValue.equals("+"))
    		{
    			logger.debug("No certain bridge information, not sure what to do...");
   				// Hangs up through the manager. The channel is hung up again through AGI at the
   				// end of the method.
   				managerConnection.sendAction(new HangupAction(callerChannel));		   			
    		}
    		else // We have carephone key (or is it a group?) pointing to other party
    		{ 
    			// If a carephone is on a channel it has not been found by
    			// polling, so we must add it here
    			if (hasCarePhoneChannel) 
    				callMap.put(callerValue, new Bridge(null, callerValue));
    			
    			logger.debug("Waiting for " + callerValue + " to show up in callmap");
    			// Uses the t0 from call arrival, so this wait and the later waitForBridge share
    			// one TIMEOUT_BRIDGE_MS budget.
    			Bridge bridge = waitForCarePhone(callerValue, t0);
    			if (bridge != null) 
    			{
    				logger.debug("Found bridge information for " + callerValue);
    			}
    			else
    			{
    				logger.info("No bridge found within timeout of " + TIMEOUT_BRIDGE_MS / 1000 + " seconds");
    				// Returning here skips the channel.hangup() at the end; only the finally block
    				// runs.
    				return;
    			}
   					
    			// If we did not hit a timeout while waiting for the bridge
				// information, let's continue
    			bridge.setOperator(callerChannel);
		   			
    			// Let's make it happen!
    			makeBridge(callerValue, bridge.getOperator(), bridge.getCarephone());

    			// And keep track if it actually happened
    			boolean gotBridge = waitForBridge(bridge, t0);
    			if (!gotBridge)
    			{
    				logger.info("Did not get a bridge");
    				return;
    			}

    			// Yay, we got a call, we made it!
    			logger.debug("Call bridged, waiting for call to finish");    
    			
    			// Delete variable that originated our bridge
    			if (foundUsingExtension)
    				asteriskServer.setGlobalVariable(callerExtension, null);
    			else 
    				asteriskServer.setGlobalVariable(callerChannel, null);

    			// Wait for call
    			t0 = System.currentTimeMillis();
    			boolean callSuccess = waitForCallDone(callerValue, t0);
    			
    			if (!callSuccess)
    			{
    				logger.info("PNC call timed out after " + TIMEOUT_CALL_MS / 1000 / 60 + " minutes");
    				// The resulting HangupEvents remove the bridge from callMap through
    				// onManagerEvent.
    				managerConnection.sendAction(new HangupAction(bridge.getOperator()));		   			
    				managerConnection.sendAction(new HangupAction(bridge.getCarephone()));
    				return;
    			}
    			
    			// Finish call
    			logger.debug("PNC Call should have been handled OK");	    			
    		}
   				
    		channel.hangup();			
    	}
    	catch (AgiException e)
    	{
    		logger.info("AgiException: " + e.getMessage());
    	}
    	catch (Exception e)
    	{
    		logger.info("Something bad happened: " + e);
    	}
    	finally
		{
    		synchronized (this)
    		{
    			activeCalls--;
    			if (activeCalls == 0 && managerConnection.getState() == ManagerConnectionState.CONNECTED)
    			{
    				managerConnection.logoff();
    			}
    		}
		}
    }

    public McuSipCallHandler()
    {
    	logger.debug("Creating new McuSipCallHandler");

    	callMap = new ConcurrentHashMap<String, Bridge>();
    	
    	// Remote connect to localhost asterisk 
		asteriskServer = 
			AsteriskAnalogChannel.loggedInAsteriskServer("localhost", "stt", "ASTERISK_MANAGER_PASSWORD");
        managerConnection = asteriskServer.getManagerConnection();
        // Needed so hangups reach onManagerEvent and clear callMap entries.
        managerConnection.addEventListener(this);
        
        CallManagerSettings settings = CallManagerSettings.getInstance();

        // Get all timeouts in milliseconds
    	TIMEOUT_BRIDGE_MS = settings.get(CallManagerSettings.CallManagerInt.TIMEOUT_BRIDGE_MS); 
    	// Converts minutes to milliseconds, so 30 becomes 1,800,000. The product is an int, so
    	// settings above 35791 minutes overflow before widening to long.
    	TIMEOUT_CALL_MS = settings.get(CallManagerSettings.CallManagerInt.MAXSPEECHTIME_MINUTES) * 60 * 1000;	
    	POLL_TIME_MS = settings.get(CallManagerSettings.CallManagerInt.POLL_TIME_MS);
        
        logger.info("McuSipCallHandler bridge timout: " + TIMEOUT_BRIDGE_MS + " ms");        
        logger.info("McuSipCallHandler Call timout: " + TIMEOUT_CALL_MS/60000 + " min");        
        logger.info("McuSipCallHandler Poll time: " + POLL_TIME_MS + " ms");        
    }

    /**
     * To detect fatal failure of bridge action 
     */
    @Override
	public void onResponse(ManagerResponse response)
	{
		// Only makeBridge passes this object as callback, so responses here belong to
		// BridgeActions and the action id is the callMap key. A non-success leaves bridged false,
		// and the waiting call times out.
		if (response.getResponse().equals("Success"))
		{
			Bridge b = callMap.get(response.getActionId());
			if (b != null)
			{
				b.setBridged(true);
				logger.info("Bridge command successfull: " + response.getMessage());
			}
			else
			{
				logger.info("Bridge successful, but bridge not found");
			}
		}
		else
		{
			logger.info("Bridge for " + response.getActionId() + " failed: " + response.getMessage());
		}
	}

	@Override
	public void onManagerEvent(ManagerEvent event)
	{
		// A hangup on either channel removes the shared bridge, which ends waitForCallDone for
		// both calls. BridgeEvents are only logged.
		if (event instanceof HangupEvent)
		{
			HangupEvent hup = (HangupEvent)event;
			logger.info("Hangup on " + hup.getChannel() + " caused by " + hup.getCauseTxt());
			
			Bridge b = removeBridgeByChannel(hup.getChannel());
			if (b != null)
			{
				logger.info("The hangup resulted in removal of bridge between " + b.carephone + " and " + b.operator);
				logger.info("Currently " + callMap.size() + " entries in callMap");
			}
		}					
		else if (event instanceof BridgeEvent)
		{
			BridgeEvent b = (BridgeEvent) event;
			logger.info("State for bridge between " + b.getChannel1() + " and " + b.getChannel2() + " is " + b.getBridgeState());
		}					
	}
}
