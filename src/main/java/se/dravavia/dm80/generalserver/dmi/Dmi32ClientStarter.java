/*
 * Reads the DMI channel settings, starts one Dmi32Client thread per configured IP address and
 * keeps those threads running. A daemon thread runs a three-state loop. START_CLIENTS builds
 * clients from the comma lists. WAIT_INTERVAL retries startup about every 10 seconds until at
 * least one client has started. After that, CHECK_CLIENTS runs roughly every 5 seconds and
 * replaces any client thread that has died with a new thread for the same client object. The
 * client list is static and shared, while the started flag belongs to the instance.
 */
package se.dravavia.dm80.generalserver.dmi;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import se.dravavia.dm80.callmanager.everything.CallManagerSettings;
import se.dravavia.dm80.common.logger.SttLogger;

public class Dmi32ClientStarter implements Runnable {
  /**
   * State of doWork's loop. It begins in START_CLIENTS and never goes back there once a client has
   * started, since CHECK_CLIENTS and WAIT_INTERVAL then only hand over to each other.
   */
  enum DMISTARTER_STATE {
  	START_CLIENTS, WAIT_INTERVAL, CHECK_CLIENTS
  }


  private static final SttLogger mLogger = SttLogger.getLogger(Dmi32ClientStarter.class);

  private static int LANGUAGE_ID;
  /**
   * Set once any client thread is started. From then on WAIT_INTERVAL always moves to
   * CHECK_CLIENTS and no further startup attempt is made.
   */
  private boolean mClientStarted = false;
	/**
	 * Each entry pairs a client with the thread running it, so CHECK_CLIENTS can test liveness.
	 * The list is static, so every instance shares it.
	 */
	private static List<Dmi32Container> mDmi32Clients = new ArrayList<Dmi32Container>();
   
  private static String DMI_COMMALIST_IPS;
  private static String DMI_COMMALIST_PINCOUNT_USED;
  private static String DMI_COMMALIST_ALARMTRIGGERLEVELS;
  private static int DMI_LOST_CONNECTION_PAUSETIME_BEFORE_RETRY_MS;
  private static long DMI_READ_EVERY_MS;
  private static int DMI_CLOSE_COIL_DELAY_MS;
  private static int DMI_ALL_COIL_ON;

  private static final int CHECK_CLIENTS_INTERVAL = 5000; // 5 seconds
  private static final int START_CLIENTS_INTERVAL = 10000; // 10 seconds

  /**
   * Runs the loop on a daemon thread, so the loop alone does not keep the JVM alive.
   */
  public void start() {
  	Thread t = new Thread(this, "Dmi32ClientStarter");
  	t.setDaemon(true);
  	t.start();
  }
  
  public void run() {
  	doWork();
  }
  
  private void doWork() {
  	DMISTARTER_STATE state = DMISTARTER_STATE.START_CLIENTS;
  	long intervalBreakTime = 0;
  	long intervalStartClients = 0;

  	while (true) {
  		switch (state) {
  		case START_CLIENTS:
  			startDmi32Clients();
  	  	state = DMISTARTER_STATE.WAIT_INTERVAL;
  	  	// If no client started, WAIT_INTERVAL sleeps 10 s, and by then this deadline has passed.
  	  	// Startup is therefore retried roughly every 10 s, with the settings read afresh each
  	  	// time.
  	  	intervalStartClients = System.currentTimeMillis() + START_CLIENTS_INTERVAL;
  			continue;
  		case WAIT_INTERVAL:
  			// Deadline for CHECK_CLIENTS. Control moves there at once and it sleeps 5 s before the
  			// deadline passes, which gives the check period of about 5 s.
  			intervalBreakTime = System.currentTimeMillis() + CHECK_CLIENTS_INTERVAL;
  			if (mClientStarted) {
  	  		state = DMISTARTER_STATE.CHECK_CLIENTS;
  	  		continue;
  			}
  			if (System.currentTimeMillis() > intervalStartClients) {
  				state = DMISTARTER_STATE.START_CLIENTS;
  				continue;
  			}
  			try {
    			Thread.sleep(START_CLIENTS_INTERVAL);
  			} catch (InterruptedException ie) {
    		}
  			continue;
  		case CHECK_CLIENTS: // check to see if clients are alive and working.
  			if (System.currentTimeMillis() > intervalBreakTime) {
  	  		mLogger.debug("CHECK_CLIENTS");
  	  		ListIterator<Dmi32Container> listIter = mDmi32Clients.listIterator();
  	  		while(listIter.hasNext()){
  	  			Dmi32Container container = listIter.next();
  	  			Dmi32Client client = container.getClient();
  	  			mLogger.debug("Client " + client.getName() + " state: " + client.getState());
  	  			Thread thread = container.getThread();

  	  			if (!thread.isAlive()) {
  	  	  	  // Removing and then adding through the iterator replaces the dead entry in place.
  	  	  	  // The added entry sits before the cursor, so this pass does not visit it again. The
  	  	  	  // same client object is run again, just on a new thread.
  	  	  	  listIter.remove(); // remove this client from list
  	  				mLogger.debug("CHECK_CLIENTS NEW CLIENT CREATED");
  	  				Thread dmi32Thread = new Thread(client); // restart the client in a new thread
  	  				dmi32Thread.start();
  							listIter.add(new Dmi32Container(client, dmi32Thread));
  	  			}
  	  		}
  	  		state = DMISTARTER_STATE.WAIT_INTERVAL;
  	  		continue;
  			}
    		try {
    			Thread.sleep(CHECK_CLIENTS_INTERVAL);
    		} catch (InterruptedException ie) {
    			
    		}
  			continue;
  		  
  		default:
	  	}
  	}
  }
     
  /**
   * Entries are matched by position across the three comma lists. Because "".split(",") gives one
   * empty element, an unset IP list yields one entry that the emptiness check skips, so nothing
   * starts. split also drops trailing empty items. parseInt does not trim, so "8, 16" fails on its
   * second entry.
   */
  private void startDmi32Clients() {
  	int dmiChannelsToSetup = 0; // default no DMI-channels to setup.
    CallManagerSettings cms = CallManagerSettings.getInstance();
    LANGUAGE_ID = cms.get(CallManagerSettings.CallManagerInt.LANGUAGE_ID);

  	readDMISettings();  

    mLogger.debug(DMI_COMMALIST_IPS);
    mLogger.debug(DMI_COMMALIST_PINCOUNT_USED);
    mLogger.debug(DMI_COMMALIST_ALARMTRIGGERLEVELS);
    String[] ips = DMI_COMMALIST_IPS.split(",");
    String[] pinCounts = DMI_COMMALIST_PINCOUNT_USED.split(",");
    String[] triggerLevels = DMI_COMMALIST_ALARMTRIGGERLEVELS.split(",");
    dmiChannelsToSetup = ips.length; // Assume no of ipaddresses is reflecting how many DMI-channels to setup.
    mLogger.debug("ip=" + ips.length);
    mLogger.debug("pinCount = " + pinCounts.length);
    mLogger.debug("triggerLevels=" + triggerLevels.length);
    // Each IP needs a pin count and a trigger pattern at the same index. Surplus pin counts or
    // patterns beyond the number of IPs are ignored.
    if ((dmiChannelsToSetup != 0) && (dmiChannelsToSetup <= pinCounts.length) && (dmiChannelsToSetup <= triggerLevels.length)) {
    	for (int i = 0; i < dmiChannelsToSetup; i++) {
    		mLogger.debug("ip=" + ips[i]);
    		mLogger.debug("pinCount = " + pinCounts[i]);
    		mLogger.debug("triggerLevels=" + triggerLevels[i]);
    		if ((!ips[i].equals("")) && (!pinCounts[i].equals("")) && (!triggerLevels[i].equals(""))) {
    	    try {
    	  		int intPinCount = Integer.parseInt(pinCounts[i]);
    	  		// Convert triggerLevels from string bitmap format into array of bytes.
    	  		byte[] byteTriggerLevels = makeTriggerLevels(triggerLevels[i], intPinCount);
    	  		Dmi32Client dmiClientProcess = new Dmi32Client
    	        (ips[i], byteTriggerLevels, intPinCount, DMI_LOST_CONNECTION_PAUSETIME_BEFORE_RETRY_MS,
    	         DMI_READ_EVERY_MS, LANGUAGE_ID, DMI_CLOSE_COIL_DELAY_MS, DMI_ALL_COIL_ON);
    	  		Thread dmi32Thread = new Thread(dmiClientProcess);
    	      dmi32Thread.setName("DmiClient "+ i);
							dmi32Thread.start();
    	      mClientStarted = true;
    	      mDmi32Clients.add(new Dmi32Container(dmiClientProcess, dmi32Thread));
    	      if (byteTriggerLevels.length > 0) {
    	        mLogger.debug("triggerLevels = " + (byteTriggerLevels[0] & 0xff));
    	      }
    	      if (byteTriggerLevels.length > 1) {
    	        mLogger.debug("triggerLevels = " + (byteTriggerLevels[1] & 0xff));
    	      }
    	    } catch (NumberFormatException | IndexOutOfBoundsException | NegativeArraySizeException e) {
    	    	mLogger.error("Problem: " + e.getMessage()); 
    	    } 
    		}
    	}
    } else {
    	mLogger.error("Missing parameters in dmiConf.xml. Found "+ips.length+" ipaddresses, but the extra parameters were not supplied in enough amount for each ipaddress. No DMI-channels started.");
    }
  }

  /**
   * Overwrites the static settings from a newly constructed DmiSettings on each call, so each
   * startup attempt uses the values current at that moment.
   */
  private static void readDMISettings()
  {
    DmiSettings ds = DmiSettings.getInstance();
  	DMI_COMMALIST_IPS = ds.get(DmiSettings.DmiString.Ips);
    DMI_COMMALIST_PINCOUNT_USED = ds.get(DmiSettings.DmiString.PinCountUsed);
    DMI_COMMALIST_ALARMTRIGGERLEVELS = ds.get(DmiSettings.DmiString.AlarmTriggerLevels);
    DMI_LOST_CONNECTION_PAUSETIME_BEFORE_RETRY_MS = ds.get(DmiSettings.DmiInt.LostConnectionPauseBeforeRetryMs);
    DMI_READ_EVERY_MS = ds.get(DmiSettings.DmiInt.ReadEveryMs);
    DMI_CLOSE_COIL_DELAY_MS = ds.get(DmiSettings.DmiInt.CloseCoilDelayMs);
    DMI_ALL_COIL_ON = ds.get(DmiSettings.DmiInt.AllCoilOn);
  } 


	/**
	 * Packs one bit per pin into (pins+7)/8 bytes, with the first character in the most
	 * significant bit. Any character other than '1' gives a 0 bit, and characters past intPinCount
	 * are ignored. Example: "1010000011" with 10 pins gives 0xA0 (10100000), then 0xC0 from "11"
	 * at bits 0x80 and 0x40. A pattern shorter than intPinCount throws
	 * StringIndexOutOfBoundsException.
	 */
	private static byte[] makeTriggerLevels(String triggerLevelsBitPattern, int intPinCount) {
		mLogger.debug("triggerLevelBitPattern="+triggerLevelsBitPattern);
		mLogger.debug("intPinCount="+intPinCount);
		int resultPos = 0;
		int bitValue = 0x80;				// Set first MSB bit
		byte[] result = new byte[(intPinCount + 7)/8];
		for (int i=0; i < intPinCount; i++) {
			char trigBit = triggerLevelsBitPattern.charAt(i);
			// Set current bit correctly	in array
			if (trigBit == '1') {
		  	result[resultPos] |= bitValue;
		  }
			// Move bit one step to the right
			bitValue = bitValue >> 1;
			
		  // When a whole byte has been built, bitValue will be zero
			if (bitValue == 0) {
				bitValue = 0x80;		// Set bit back to first MSB bit
				resultPos++;				// Next byte
			}
		}
		return result;
	}

  /**
   * Pairs a client with the thread currently running it. CHECK_CLIENTS swaps in a new container
   * when that thread has died.
   */
  private class Dmi32Container {
  	private Dmi32Client mClient;
  	private Thread mThread;
  	
  	public Dmi32Container(Dmi32Client client, Thread thread) {
  		mClient = client;
  		mThread = thread;
  	}
  	
  	public Dmi32Client getClient() {
  		return mClient;
  	}
  	
  	public Thread getThread() {
  		return mThread;
  	}
  }

	
}
