package se.dravavia.dm80.ipacs;
import java.awt.event.ActionListener;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.smp.diagnostics.SuperCapData;

/**
 * Runs the special-action sessions chosen by qualInfo against a connected target. ch1Info holds
 * the target's identity and version. superCapData receives the super cap result that is handed on
 * to SMP.
 */
public class IpacsAutoUpdater implements ActionListener, Protocol {

	public IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
	private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();
	private SuperCapData superCapData;
	private IpacsLogger log;
	private IpacsServerParameters params;
	private boolean sessionRunning;
	
	/**
	 * The states of the special-action loop. Each action state does all of its work in one pass
	 * and then leaves DONE, ERROR or NO_ACTION. NO_ACTION falls to the default case, which ends
	 * the loop without changing result.
	 */
	private enum SAC_STATE {INIT, SAC_MODE0_LOG_CONNECTION, SAC_MODE1_PROGRAM_ONLINE,  
							SAC_MODE3_DISABLE_BF_COPY, SAC_MODE4_PROGRAM_PING, SAC_MODE5_PROGRAM_SCAIP,
							SAC_MODE6_PROGRAM_BYTES, SAC_MODE7_HANDLE_SUPERCAP, 
							SAC_MODE8_RESET_SUPERCAP, SAC_MODE9_PROGRAM_PING_FORCED, 
							ERROR, DONE, NO_ACTION}
     

	/**
	 * Mode "execute special action".
	 * Target special programming (if applicable) and then terminates the session.
	 * @param ipacsTcl Connection to target device.
	 * @param disableRestoreOnPing Leave the ping address, protocol and interval in the target untouched.
	 * @return Termination result code of the special action.
	 */
    private int processSpecialAction(IpacsTransmissionControlLayer ipacsTcl, boolean disableRestoreOnPing) { 

    	int result = 0;
		int tmp = 0;
		
		// Variables for holding values read from target.
		int onlinePollOptions = 0;
    	int onlinePollInterval = 0;
    	int onlinePollConnType = 0;
    	int onlinePingInterval = 0;
    	
    	int redialTimeout = 0;
    	
    	int resultCode = 0; // Feedback from the special action process, selects the AUD log entry.
    	
    	// Parameters read from target in mode 4 (program Online ping parameters).
    	String hAddress = "";
    	String hCode = "";
    	int hProtocol = 0;
    	int hConnectionAttempts = 0;
    	int hConnectionType = 0;
    	int sequence8_1 = 0;
    	int sequence8_2 = 0;
    	
    	int sequencePtrOnlinePing = 0;
    	
    	// Parameters read from target in mode 5 (program SCAIP protocol).
    	int scaipOptions = 0;
    	int[] protocols = new int[11]; // Handle protocol letters a-h,k,n,v
    	char ch = 0; // Used for displaying protocol letters in log text.
		
		boolean done = false;
		// A shared scratch buffer for all reads and writes. Each target call fills or sends it
		// from index 0, so every value has to be copied out before the next call reuses the
		// buffer.
		byte[] data = new byte[32 * 513];
	            
	    SAC_STATE sacState = SAC_STATE.INIT;
	    
	    // Constants for SMP diagnostics data.
	    final int SCAP_TEST_STATE_IDLE = 0;
	    final int SCAP_TEST_STATE_PENDING = 1;
	    final int SCAP_TEST_STATE_DONE = 2;
	    final int SCAP_TEST_STATE_FAILED = 3;
	    final int SCAP_TEST_STATE_DONE_ALL = 4; // This is not used in reporting to SMP but rather
                                                // in mimicing target behavior just as error codes below.

	    final int SCAP_ERR_NONE = 0;
	    final int SCAP_ERR_GENERAL = 1;
	    final int SCAP_ERR_MODULE_OFF = 2;
	    final int SCAP_ERR_TIMEOUT = 3;
	    final int SCAP_ERR_NOT_IMPLEMENTED = 4;
	    final int SCAP_ERR_NOT_APPLICABLE = 5;
	    final int SCAP_ERR_MODULE_START_FAILED = 6;
	    
	    int onlinePollReload = 360;
	    
	    // One state runs per pass. sessionRunning is checked before every pass, so a stop request
	    // ends the loop between states but not inside one.
	    while (sessionRunning && !done) {
	        switch (sacState) {
	        
	        case INIT:
	      	    // The session timer starts here and is read in DONE for the elapsed-time log.
	      	    sDurationTimerSet(0);
	      	    
	      	    sacState = SAC_STATE.NO_ACTION;
	      	    
	      	    if (qualInfo.specialActionEnabled) {
	      	    	
	      	    	if (qualInfo.specialActionMode == 0) {
	      	    		sacState = SAC_STATE.SAC_MODE0_LOG_CONNECTION;
	      	    	}     	    	
	      	    		
	      	    	else if (qualInfo.specialActionMode == 1) {
	      	            sacState = SAC_STATE.SAC_MODE1_PROGRAM_ONLINE;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 2) {
	      	    		// Only older main FW versions get the Online poll programming, with a short interval.
		      	    	if (ch1Info.version < 1036) {
		      	    		// Mode 2 reuses mode 1 with a poll interval of 10 instead of 360, but
		      	    		// only for main FW below 1036.
		      	    		onlinePollReload = 10;
		      	    		sacState = SAC_STATE.SAC_MODE1_PROGRAM_ONLINE;
		      			}
		      	    	else {
		      	    		log(0, "No special action needed for target with main FW version: " + IpacsProtocolRoutines.verToString(ch1Info.version) + ". Skipping session.");		      	    		
		      	    	}
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 3) {
	      	            sacState = SAC_STATE.SAC_MODE3_DISABLE_BF_COPY;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 4) {
	      	    		sacState = SAC_STATE.SAC_MODE4_PROGRAM_PING;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 5) {
	      	    		sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 6) {
	      	    		sacState = SAC_STATE.SAC_MODE6_PROGRAM_BYTES;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 7) {
	      	    		sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 8) {
	      	    		sacState = SAC_STATE.SAC_MODE8_RESET_SUPERCAP;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 9) {
	      	    		sacState = SAC_STATE.SAC_MODE9_PROGRAM_PING_FORCED;
	      	    	}
	      	    	
	      	    	else if (qualInfo.specialActionMode == 10) {
	      	    		log(0, "No Special Action scheduled for the target. Skipping session.");
	      	    	}
	      	    	
	      	    	else {
	      	    		// An unknown mode leaves NO_ACTION with result 1, so the default case
	      	    		// returns 1 without going through ERROR or DONE.
	      	    		log(0, "Invalid Special Action mode: " + qualInfo.specialActionMode + ". Bailing out.");
	      	    		result = 1;
	      	    	}
	      	    }
	      		else {                
	      		    log(0, "No Special Action scheduled for the target. Skipping session.");
	      		}
	      	    
	    	    break;
	    	    
	        case SAC_MODE0_LOG_CONNECTION:
        	    // The str declared below is shared by all later cases through the common switch
        	    // scope. Each of them assigns it before use, since jumping to another label skips
        	    // this declaration.
        	    log(0, "Logging connection attempt to the AUD log file.");
        	    // Create information about the device...
	            String str = createDeviceInfoStr();
	            // ...and log it to AUD log file.
	            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_0_LOG_CONNECTION", 5, 0, str, "", " Logging connection attempt from device.");
	            // Mode 0 writes nothing to the target. result stays 0, so DONE returns 5.
	            sacState = SAC_STATE.DONE;
	            
	            break;

	        case SAC_MODE1_PROGRAM_ONLINE:
	      	    // Read old data from dongle as it was before any programming is done.
	            log(0, "Checking Online Poll status...");
	      	    
	      	    // The three bytes at 152 are the option byte followed by the big-endian poll
	      	    // interval. For example, 0x01 then 0x68 gives 0x0168 = 360, the default
	      	    // onlinePollReload.
	      	    result = targetReadMem(ipacsTcl, 1, 152, 3, data);
	      	    if (result == 0) {
	      	    	onlinePollOptions = IpacsProtocolRoutines.btoi(data[0]);
	      	    	onlinePollInterval = IpacsProtocolRoutines.btoi(data[1]);
	      	    	onlinePollInterval = onlinePollInterval << 8;
	      	    	onlinePollInterval |= IpacsProtocolRoutines.btoi(data[2]);
	            	// This read reuses data[0]. The option byte and interval have to be extracted
	            	// before it runs.
	            	result = targetReadMem(ipacsTcl, 1, 1421, 1, data);
	      	    }
	      	    if (result == 0) {
	      	    	onlinePollConnType = IpacsProtocolRoutines.btoi(data[0]);
	      	    	
                    // The expected connection type comes from bit 0 of the incoming call type: 1
                    // for wireless, 0 for wired. It is compared with the stored value at 1421.
                    int tmp2 = 0;
                    if ((ch1Info.callType & 1) > 0)
                        tmp2 = 1;
                      
	      	    	// Examine current poll option data...
	      		    log(0, "Current Online poll options: " + onlinePollOptions + ", online poll interval: " + onlinePollInterval + ", connection type: " + onlinePollConnType);
	      		    // Note that enabling or disabling detailed log is not considered here.
	      	    	if ((onlinePollOptions & 1) != 0 
	      	    		 && (onlinePollOptions & 4) == 0 
	      	    		 && onlinePollInterval == onlinePollReload
	      	    		 && onlinePollConnType == tmp2) {
	      			    log(0, "Online poll is already activated with the correct interval and connection type. No need to set default values. Bailing out.");
	      			    sacState = SAC_STATE.DONE;
	      	    	}
	      	    	else if ((onlinePollOptions & 1) != 0 && (onlinePollOptions & 4) == 0) {
	      	    		if (onlinePollInterval != onlinePollReload) {
	      			    	log(0, "Online poll is not activated with the correct interval: " + onlinePollReload + ". Setting default values and activating.");
	      	    		}
	      	    		else {
	      			    	log(0, "Online poll connection type not same as incoming connection type: " + tmp2 + ". Setting default values and activating.");
	      	    		}
	      	    	}
	      		    else {
	      			    log(0, "Online poll is not activated. Setting default values and activating.");
	      		    }
	      	    }
	      	    else {
	      	    	sacState = SAC_STATE.ERROR;
	      	    }
	      	    
	      	    // The state is still SAC_MODE1 only when programming is needed. It is preset to
	      	    // ERROR so that only a complete write chain reaches DONE.
	      	    if (sacState == SAC_STATE.SAC_MODE1_PROGRAM_ONLINE) {
		            sacState = SAC_STATE.ERROR;
		            int i;
		            
		            log(0, "Programming Online Alarm code to: 9999999999999998");
		            for (i = 0; i < 7; i++)
		                data[i] = (byte)0x99;
		            data[7] = (byte)0x98; // Dummy code
		            result = targetWriteEE(ipacsTcl, 1328, 8, data, 0);
		
		            if (result == 0) {
		            	String str2 = "poll-host.example";
		                log(0, "Programming Online server address to: " + str2);
		                // External online server...
		                int len = str2.length(); // Utilize that the address is pure ASCII
		                for (i = 0; i < len; i++)
		                    data[i] = (byte)str2.charAt(i);
		                // A terminator is appended only while the address is shorter than 48
		                // bytes. A 48-byte address is written with no terminator.
		                if (len < 48) {
		                	data[len] = 0;
		                    len++;
		                }
		                result = targetWriteEE(ipacsTcl, 1016, len, data, 0);
		            }
		            
		            if (result == 0) {
		            	log(0, "Programming Online alarm type group sequence to: 9");            	            	
		                data[0] = 9;
		                result = targetWriteEE(ipacsTcl, 1520, 1, data, 0);
		            }
		            
		            if (result == 0) {
		            	log(0, "Programming Online sequence 9 to: kk--------");
		                data[0] = 22;
		                data[1] = 22;
		                
		                for (i = 0; i < 8; i++)
		                    data[2 + i] = 0; // Sequence end marker
		                
		                result = targetWriteEE(ipacsTcl, 1504, 10, data, 0);
		            }
		            
		            if (result == 0) {
		            	log(0, "Programming Online sequence type k protocol to: IPACS");
		                data[0] = (byte)128;
		                result = targetWriteEE(ipacsTcl, 1373, 1, data, 0);
		            }
		            
		            if (result == 0) {
		            	log(0, "Programming Online sequence type k connection attempts to: 10");
		                data[0] = 10;
		                result = targetWriteEE(ipacsTcl, 1397, 1, data, 0);
		            }
		            
		            if (result == 0) {
		                if ((ch1Info.callType & 1) > 0) {
		                	log(0, "Programming Online sequence type k connection type to: 1 (wireless)");
		                    data[0] = 1;
		                }
		                else {
		                	log(0, "Programming Online sequence type k connection type to: 0 (wired)");
		                    data[0] = 0;
		                }
		                result = targetWriteEE(ipacsTcl, 1421, 1, data, 0);
		            }
		            
		            if (result == 0) {
		            	tmp = onlinePollReload;
		            	log(0, "Programming Online interval to: " + tmp);
		                data[0] = (byte)(tmp >> 8);
		                data[1] = (byte)(tmp & 0xFF);
		                result = targetWriteEE(ipacsTcl, 153, 2, data, 0);
		            }
		
		            // The option byte is written last. If any earlier write fails, the byte that
		            // activates polling stays as it was. For example, a read value of 0x04 becomes
		            // 0x2B (bits 1, 2, 8 and 0x20 set, bit 4 cleared).
		            if (result == 0) {
		                onlinePollOptions |= 1;
		                onlinePollOptions |= 2;
		                onlinePollOptions &= ~4;
		                onlinePollOptions |= 8;
		                onlinePollOptions |= 0x20;
		                
		                data[0] = (byte)onlinePollOptions;
		                log(0, "Programming Online poll option byte to: " + IpacsProtocolRoutines.btoi(data[0]));
		                result = targetWriteEE(ipacsTcl, 152, 1, data, 0);
		            }
		
		            if (result == 0) {
		                str = createDeviceInfoStr();
		                audLog(ch1Info.serialNo, "AUD_SPEC_ACT_1_PROGRAM_ONLINE_PARAMS_OK", 5, 0, str, "", " Programming Online parameters carried out successfully.");
		                sacState = SAC_STATE.DONE;
		            }
		            else {
		                str = createDeviceInfoStr();
		                audLog(ch1Info.serialNo, "AUD_SPEC_ACT_1_PROGRAM_ONLINE_PARAMS_ERROR", 5, 0, str, "", " Programming Online parameters failed!");
		            }
	            }
	            
	      	    break;
	      	    
	        case SAC_MODE3_DISABLE_BF_COPY:
	      	    log(0, "Executing Special Action 3 - Disabling boot flag copy.");
	      	    // Only versions from 0x0501 up to but not including 0x0509 are changed. All others
	      	    // finish as DONE with resultCode 1.
	      	    if (ch1Info.version < 0x0501 || ch1Info.version >= 0x0509) {
	                log(0, "Target version (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") does not need boot flag copy disabling. Bailing out.");
	      	    	resultCode = 1;
	      	    	sacState = SAC_STATE.DONE;
	      	    }
	      	    if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
		      	    result = targetReadMem(ipacsTcl, 1, 153, 2, data); // Read online poll data
		      	    if (result != 0) {
		                log(0, "Failed to read online poll interval from target. Bailing out.");
		      		    sacState = SAC_STATE.ERROR;
		      	    }
	      	    }
	      	    if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
		      	    result = targetReadMem(ipacsTcl, 1, 248, 1, data); // Read boot option flags
		      	    if (result != 0) {
		                log(0, "Failed to read boot option flags from target. Bailing out.");
		      		    sacState = SAC_STATE.ERROR;
		      	    }
	      	    }
	      	    if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
		      	    tmp = IpacsProtocolRoutines.btoi(data[0]);
		      	    // Bit 0x80 of the boot option flags at 248 is the copy flag. Clearing it keeps
		      	    // the other bits, so 0xC3 is written back as 0x43.
		      	    if ((tmp & 0x80) == 0) {
	      			    log(0, "Boot options copy flag already disabled. No need to update, bailing out.");
		      			resultCode = 2;
		      		    sacState = SAC_STATE.DONE;
		      	    }
	      	    }
	      	    if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
	      	    	// Disable boot flag copy
	      	    	tmp &= ~0x80;
	      		    data[0] = (byte)tmp;
	      		    result = targetWriteEE(ipacsTcl, 248, 1, data, 0);
	      		    if (result != 0) {
	      			    log(0, "Failed to write boot option flags to target. Bailing out.");
	                    sacState = SAC_STATE.ERROR;
	      		    }
	      		    else {
	      		    	log(0, "Successfully updated boot option flags in target to: " + tmp + ".");
	      			    resultCode = 3;
	                    sacState = SAC_STATE.DONE;
	      		    }
	      	    }
            	// resultCode picks the AUD text: 1 means the version did not need it, 2 means it
            	// was already disabled, and 3 means it was written.
            	str = createDeviceInfoStr();
            	if (sacState == SAC_STATE.DONE) {
            		if (resultCode == 1) {
            	        audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_OK", 5, 0, str, "", " Target version does not require boot flag copy disabling.");            			
            		}
            		else if (resultCode == 2) {
            	        audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_OK", 5, 0, str, "", " Boot flag copy was already disabled.");            			
            		}
            		else {
            	        audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_OK", 5, 0, str, "", " Successfully updated boot option flags in target to: " + tmp);            			
            		}
            	}
            	else {
        	       	audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_ERROR", 5, 0, str, "", " Disable Boot Flag Copy failed!");            			
            	}
	      	    
	            break;	
	      	    
	      // Modes 4 and 9 share this code. Mode 9 skips the check below and always programs. Mode
	      // 4 programs only when the check finds a mismatch.
	      case SAC_MODE4_PROGRAM_PING:
	      
	      case SAC_MODE9_PROGRAM_PING_FORCED:
	    	  
	    	  final int pingProtocol = 128; // IPACS
	    	  // External ping server...
	    	  final String pingAddress = "ping-host.example";
	    	  final int pingConnectionAttempts = 5;
	    	  final int pingSequence = 8;
	    	  
	    	  final int pingInterval = params.pingInterval;
	    	  final int pingRedialTimeout = 10;	          
    		  
	    	  int pingConnectionType = 0;
	
	    	  log(0, "Executing Special Action " + sacState + " - Programming online ping parameters. Ping interval requested: " + pingInterval);
	    	  
	    	  if (pingInterval != 1) {
	    		  log(0, "Note: Requested ping interval is other than 1 minute ping!!");
	    	  }
	    	  
	          // Bit 0 of the incoming call type selects the ping connection type, in the same way
	          // as in mode 1.
	          if ((ch1Info.callType & 1) > 0) {
	        	  pingConnectionType = 1; // Wireless
	          }
	          else {
	        	  pingConnectionType = 0; // Wired
	          }
	             
	    	  // Read old data from dongle as it was before any programming is done.
	    	  log(0, "Checking Online Ping settings...");
	          result = targetReadMem(ipacsTcl, 1, 152, 1, data);
	          if (result == 0) {
	        	  onlinePollOptions = IpacsProtocolRoutines.btoi(data[0]);
	        	  result = targetReadMem(ipacsTcl, 1, 155, 1, data);
	          }
	          if (result == 0) {
	        	  onlinePingInterval = IpacsProtocolRoutines.btoi(data[0]); // LSB
	        	  result = targetReadMem(ipacsTcl, 1, 139, 1, data);
	          }
	          // The ping interval is split across two addresses: LSB at 155 and MSB at 139. An MSB
	          // of 0xFF counts as 0, so MSB 0xFF with LSB 0x01 reads as 1.
	          if (result == 0) {
	        	  tmp = IpacsProtocolRoutines.btoi(data[0]); // MSB
	        	  if (tmp == 0xFF)
	        		  tmp = 0;
	        	  tmp = tmp << 8;
	        	  onlinePingInterval += tmp; // Full ping interval value
	        	  log(0, "Reading online ping interval: " + onlinePingInterval);
	        	  result = targetReadMem(ipacsTcl, 1, 72, 1, data);
	          }
	          if (result == 0) {
	        	  redialTimeout = IpacsProtocolRoutines.btoi(data[0]);
		          log(0, "Reading sequence type h parameters...");
		          result = targetReadMem(ipacsTcl, 1, 968, 48, data);
	          }
	          if (result == 0) {
	            hAddress = IpacsProtocolRoutines.inetAddrToString(data, 48, 0);
	            log(0, "Reading Address: " + hAddress);
		        result = targetReadMem(ipacsTcl, 1, 1320, 8, data);
	          }
	          if (result == 0) {
	            hCode = IpacsProtocolRoutines.alarmCodeToString(data, 16, 0);
	            log(0, "Reading Alarm code: " + hCode);
		        result = targetReadMem(ipacsTcl, 1, 1372, 1, data);
	          }
	          if (result == 0) {
	            hProtocol = IpacsProtocolRoutines.btoi(data[0]);
	            log(0, "Reading Protocol: " + hProtocol);
		        result = targetReadMem(ipacsTcl, 1, 1396, 1, data);
	          }
	          if (result == 0) {
	            hConnectionAttempts = IpacsProtocolRoutines.btoi(data[0]);
	            log(0, "Reading Connection attempts: " + hConnectionAttempts);
		        result = targetReadMem(ipacsTcl, 1, 1420, 1, data);
	          }
	          if (result == 0) {
	        	hConnectionType = IpacsProtocolRoutines.btoi(data[0]);
	        	log(0, "Reading Connection type: " + hConnectionType);
	        	result = targetReadMem(ipacsTcl, 1, 1494, 2, data);
	          }
	          if (result == 0) {
	            sequence8_1 = IpacsProtocolRoutines.btoi(data[0]);
	            sequence8_2 = IpacsProtocolRoutines.btoi(data[1]);
	            log(0, "Reading Sequence type for sequence pos 8.1: " + sequence8_1 + ", pos 8.2: " + sequence8_2);
	        	result = targetReadMem(ipacsTcl, 1, 1527, 1, data);
	          }
	          if (result == 0) {
	            sequencePtrOnlinePing = IpacsProtocolRoutines.btoi(data[0]);
	            log(0, "Reading Sequence pointer for Online Ping: " + sequencePtrOnlinePing);
	          }
	          else {
	        	  // Declare read failure...
	        	  sacState = SAC_STATE.ERROR;
	          }
	          
	          // This block only runs in mode 4. It presets DONE with resultCode 1 ("nothing
	          // programmed") and goes back to the program state only when a check fails.
	          if (sacState == SAC_STATE.SAC_MODE4_PROGRAM_PING) {
	        	  // Preset code value for error reporting.
	        	  resultCode = 1;
	        	  
	        	  // Change state to special action done and set back if programming is needed.
	        	  sacState = SAC_STATE.DONE;
	          
		          // Examine reported online ping parameters and change state correspondingly.
		          log(0, "Examining ping settings, disableRestoreOnPing = " + disableRestoreOnPing);
		          // With disableRestoreOnPing set, mode 4 never reprograms. Otherwise it does so
		          // when the interval differs from params.pingInterval, the h address is empty, or
		          // the h protocol is not 128.
		          if (!disableRestoreOnPing &&
		        	  ((onlinePingInterval != pingInterval) ||
		        	   // If all other parameters are correctly set, assume that programming is not needed.
		               hAddress.length() == 0 ||
                       (!(hProtocol == pingProtocol)))) {
		
		              log(0, "Online Ping interval not correctly set. Programming needed.");
		              // Still not all parameters examined but OK for now :)
		              sacState = SAC_STATE.SAC_MODE4_PROGRAM_PING;
		          }
	          }
		      
	          // The server address is written in forced mode or when the stored address is empty.
	          // A non-empty address is kept in mode 4.
	          if (sacState == SAC_STATE.SAC_MODE9_PROGRAM_PING_FORCED ||
		          hAddress.length() == 0) {
		          if (!disableRestoreOnPing) {
			        // Program address only if it was empty or when programming is forced.
			        resultCode = 0;
			        
			        int len;
			        log(0, "Programming Online Ping server address to: " + pingAddress);
		            len = IpacsProtocolRoutines.stringToInetAddr(data, pingAddress, 0);
		            result = targetWriteEE(ipacsTcl, 968, len, data, 0);
		          }
		          else {
		              log(0, "disableRestoreOnPing -> Not programming Online Ping server address.");
		              result = 0;
		          }
	          }
	          // disableRestoreOnPing only skips the address, protocol and both interval bytes. The
	          // alarm code, attempts, connection type, sequence, pointer, redial timeout and flags
	          // are still written.
	          if (sacState == SAC_STATE.SAC_MODE4_PROGRAM_PING ||
                  sacState == SAC_STATE.SAC_MODE9_PROGRAM_PING_FORCED) {
		          log(0, "Writing ping related settings");
		          if (result == 0) {
		        	  int len;
		              log(0, "Programming Online Ping alarm code to: " + ch1Info.medicalAlarmCode);
		        	  len = IpacsProtocolRoutines.stringToAlarmCode(data, ch1Info.medicalAlarmCode, 0);
		        	  result = targetWriteEE(ipacsTcl, 1320, len, data, 0);
		          }
		          if (result == 0) {
		              if (!disableRestoreOnPing) {
			        	  log(0, "Programming Online Ping protocol to: " + pingProtocol);
		            	  data[0] = (byte)pingProtocol;
		            	  result = targetWriteEE(ipacsTcl, 1372, 1, data, 0);
		              }
		              else {
		                  log(0, "disableRestoreOnPing -> Not programming Online Ping protocol.");
		                  result = 0;
		              }
		          }
		          if (result == 0) {
		        	  log(0, "Programming Online Ping connection attempts to: " + pingConnectionAttempts);
		        	  data[0] = pingConnectionAttempts;
		        	  result = targetWriteEE(ipacsTcl, 1396, 1, data, 0);
		          }
		          if (result == 0) {
		        	  log(0, "Programming Online Ping connection type to: " + pingConnectionType);
		        	  data[0] = (byte)pingConnectionType;
		        	  result = targetWriteEE(ipacsTcl, 1420, 1, data, 0);
		          }
		          if (result == 0) {
		        	  int i;
		        	  log(0, "Programming Online Ping sequence to: h---------");
		        	  for (i = 0; i < 10; ++i) {
		        		  data[i] = 0;
		        	  }
		        	  data[0] = 21;
		        	  result = targetWriteEE(ipacsTcl, 1494, 10, data, 0);
		          }		
		          // The pointer at 1527 must name the sequence written at 1494. Both are written
		          // in this chain, so they change together.
		          if (result == 0) {
		        	  // Cross-reference to proper sequence, i.e. h
		        	  log(0, "Programming Online ping alarm type group sequence to: " + pingSequence);
		        	  data[0] = pingSequence;
		        	  result = targetWriteEE(ipacsTcl, 1527, 1, data, 0);
		          }
		          if (result == 0) {
		              if (!disableRestoreOnPing) {
			        	  log(0, "Programming Online ping interval to: " + pingInterval);
			        	  // The interval is written in the same split form: the high byte goes to
			        	  // 139 and the low byte to 155. An interval of 1 is written as 0x00 and
			        	  // 0x01.
			        	  data[0] = (byte)(pingInterval >> 8);
			        	  result = targetWriteEE(ipacsTcl, 139, 1, data, 0);
		              }
		              else {
		                  log(0, "disableRestoreOnPing -> Not programming Online Ping interval MSB.");
		                  result = 0;
		              }
		          }
		          if (result == 0) {
		              if (!disableRestoreOnPing) {
			        	  data[0] = (byte)(pingInterval & 0xFF);
			        	  result = targetWriteEE(ipacsTcl, 155, 1, data, 0);
		              }
		              else {
		                  log(0, "disableRestoreOnPing -> Not programming Online Ping interval LSB.");
		                  result = 0;
		              }
		          }
		          if (result == 0) {
		        	  log(0, "Programming redial timeout to: " + pingRedialTimeout);
		        	  data[0] = pingRedialTimeout;
		              result = targetWriteEE(ipacsTcl, 72, 1, data, 0);
		          }
		          // The other bits of the option byte read at 152 are kept. Only 0x10 is cleared
		          // and 0x20 and 0x40 are set. The byte is written after all other ping settings.
		          if (result == 0) {
		        	  onlinePollOptions &= ~0x10;
		        	  onlinePollOptions |= 0x20;
		        	  onlinePollOptions |= 0x40;
		        	  
		        	  log(0, "Programming Online ping flags to: " + onlinePollOptions);
		        	  data[0] = (byte)onlinePollOptions;
		        	  result = targetWriteEE(ipacsTcl, 152, 1, data, 0);
		          }
		          if (result == 0) {
		        	  sacState = SAC_STATE.DONE;
		          }
		          else {
		        	  sacState = SAC_STATE.ERROR;
		          }
	          }
	          else {
	        	  log(0, "No programming needed. Exiting.");
	          }
		      str = createDeviceInfoStr();
		      if (sacState == SAC_STATE.DONE) {
		          // resultCode 1 means the check found nothing to program, so no AUD entry is
		          // made.
		          if (resultCode == 1) {
		        	  // Nothing was programmed, no AUD log entry.
		          }
		          else {
	                  audLog(ch1Info.serialNo, "AUD_SPEC_ACT_4_PROGRAM_ONLINE_PING_OK", 5, 0, str, "", " Successfully programmed online ping parameters.");
		          }
		      }
		      else {
	              if (resultCode == 0x80)
	            	  audLog(ch1Info.serialNo, "AUD_SPEC_ACT_4_PROGRAM_ONLINE_PING_ERROR", 5, 0, str, "", " Program online ping parameters failed, address h was not empty.");
		      }
	
	      	  break;
	      	  
		case SAC_MODE5_PROGRAM_SCAIP:
			final int MIN_MAIN_VERSION_SPEC_ACT5 = 0x050B;
			final int MIN_AUX_VERSION_SPEC_ACT5 = 0x0401;
			
			final int scaipRedialTimeout = 10;
			
			log(0, "Executing Special Action 5 - Programming SCAIP.");
	
	        // Read old data from dongle as it was before any programming is done.
	        result = targetReadMem(ipacsTcl, 1, 77, 1, data);
	        if (result == 0) {
	        	scaipOptions = IpacsProtocolRoutines.btoi(data[0]);
	        	result = targetReadMem(ipacsTcl, 1, 72, 1, data);
	        }
	        if (result == 0) {
	        	redialTimeout = IpacsProtocolRoutines.btoi(data[0]);
		        log(0, "Reading protocols...");
		        result = targetReadMem(ipacsTcl, 1, 1365, 11, data);
	        }
	        if (result == 0) {
		    	// The 11 protocol bytes start at 1365: indices 0-7 are a-h (1365-1372), 8 is k
		    	// (1373), 9 is n (1374) and 10 is v (1375). The value 128 is logged as IPACS and
		    	// 129 as SCAIP.
		    	for (int i = 0; i < 11; i++) {
		    		protocols[i] = (int)(IpacsProtocolRoutines.btoi(data[i]));
	            	if (i < 8) {
	            		ch = (char)(i + 'a');
	            	}
	            	else if (i == 8) {
	            		ch = 'k';
	            	}
	            	else if (i == 9) {
	            		ch = 'n';
	            	}
	            	else if (i == 10) {
	            		ch = 'v';
	            	}
	            	if (protocols[i] == 128) {
	            		log(0, "Protocol " + ch + ": IPACS");
	            	}
	            	else if (protocols[i] == 129) {
	            		log(0, "Protocol " + ch + ": SCAIP");
	            	}
	            	else {
	            		log(0, "Protocol " + ch + ": " + protocols[i]);
	            	}
		    	}
	        }
	        else {
	        	// Declare read failure...
	        	sacState = SAC_STATE.ERROR;
	        }
	
	        if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
	        	// The serial number must be long enough to check its prefix.
	        	if (ch1Info.serialNo.length() < 3) {
		        	// Preset result value for error reporting.
		            log(0, "Serial number is invalid: " + ch1Info.serialNo + ". Bailing out.");
		        	// resultCode 0x80 marks a device rejected for its serial number or version. It
		        	// selects the "invalid HW or SW version(s)" AUD text.
		        	resultCode = 0x80;
		        	sacState = SAC_STATE.ERROR;
	        	}
	        }
	        
	        if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
        	    // Check first the serial number, it starts with...
        	    str = ch1Info.serialNo.substring(0,3);
        	    if (str.compareTo("S13") == 0) {
		        	// Device from 2013
		            log(0, "Device is from 2013. SCAIP2 cannot be used. Bailing out.");
		        	resultCode = 0x80;
		        	sacState = SAC_STATE.ERROR;
        	    }
	        }
	        
	        if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
	        	// ...and second check that the main FW is sufficiently young.
	        	if (ch1Info.version < MIN_MAIN_VERSION_SPEC_ACT5) {
		        	// Preset result value for error reporting.
		            log(0, "Device contains too old main FW. SCAIP2 cannot be used. Bailing out.");
		        	resultCode = 0x80;
		        	sacState = SAC_STATE.ERROR;
	        	}
	        }
	        
	        // Checked in this order: redial timeout, then option bits 8/0x10/0x20/0x40, then
	        // protocols a-h, n and v. Index 8 (k) is neither checked nor written.
	        if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
	        	// Preset result value for error reporting.
	        	resultCode = 1;
	        	
	        	// Change state to special action done and set back if programming is needed.
	        	sacState = SAC_STATE.DONE;
	          
		          if (redialTimeout != scaipRedialTimeout) {
		              log(0, "Redial timeout not correctly set. Programming needed.");
		              sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
		          }
		          if (sacState == SAC_STATE.DONE) {
			          if ((scaipOptions & 8) == 0 ||
			        	  (scaipOptions & 0x10) == 0 ||
			        	  (scaipOptions & 0x20) == 0 ||
			        	  (scaipOptions & 0x40) == 0) {
			              log(0, "SCAIP options not correctly set. Programming needed.");
			              sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
			          }
		          }
		          if (sacState == SAC_STATE.DONE) {
		        	  // Check all protocols sending class a-h...
			          for (int i = 0; i < 8 && sacState == SAC_STATE.DONE; i++) { // Select DONE as breaking condition...
			        	  if (protocols[i] != 129) {
			             	  ch = (char)('0' + i);
			                  log(0, "Protocol " + ch + " not correctly set. Programming needed.");
			                  sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
			        	  }
			          }
		              // Check protocol receiving class n...
			          if (sacState == SAC_STATE.DONE) {
				          if (protocols[9] != 129) {
				              log(0, "Protocol n not correctly set. Programming needed.");
				              sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
		          	      }
			          }
		              // Check protocol receiving class v...
			          if (sacState == SAC_STATE.DONE) {
				          if (protocols[10] != 129) {
				              log(0, "Protocol v not correctly set. Programming needed.");
				              sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
				          }
			          }
		          }
	        }
	        
	        // Once any check fails, every setting is rewritten, not only the one that differed.
	        // The write chain stops at the first failed write.
	        if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
	            resultCode = 0; // Clear error code for next programming round
	            int i;
	            log(0, "Programming redial timeout to: " + scaipRedialTimeout);
	            data[0] = (byte)scaipRedialTimeout;
	            result = targetWriteEE(ipacsTcl, 72, 1, data, 0);
	            if (result == 0) {
	            	scaipOptions |= 8;
	            	scaipOptions |= 0x10;
	            	scaipOptions |= 0x20;
	            	scaipOptions |= 0x40;
	            	
	            	log(0, "Programming SCAIP options to: " + scaipOptions);
	            	data[0] = (byte)scaipOptions;
	            	result = targetWriteEE(ipacsTcl, 77, 1, data, 0);
	            }
	            if (result == 0) {
	            	for (i = 0; i < 8; i++) {
	            		data[i] = (byte)129;
            		}
	            	log(0, "Programming protocol a-h to SCAIP.");
	            	result = targetWriteEE(ipacsTcl, 1365, 8, data, 0);
	            }
	            if (result == 0) {
	            	data[0] = (byte)129;
	            	log(0, "Programming protocol n to SCAIP.");
	            	result = targetWriteEE(ipacsTcl, 1374, 1, data, 0);
	            }
	            if (result == 0) {
	            	data[0] = (byte)129;
	            	log(0, "Programming protocol v to SCAIP.");
	            	result = targetWriteEE(ipacsTcl, 1375, 1, data, 0);
	            }
	            if (result == 0) {
	                sacState = SAC_STATE.DONE;
	            }
	            else {
	    		    sacState = SAC_STATE.ERROR;
	            }
	        }
	        str = createDeviceInfoStr();
	        if (sacState == SAC_STATE.DONE) {
		          if (resultCode == 1) {
		        	  // No further action taken
                      audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_OK", 5, 0, str, "", " No programming needed, target already up to date.");
		          }
		          else {
                      audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_OK", 5, 0, str, "", " Successfully programmed SCAIP protocol.");
		          }
	        }
	        else {
	        	if (resultCode == 0x80)
	        		audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_ERROR", 5, 0, str, "", " Programming SCAIP protocol failed, invalid HW or SW version(s).");
	        	else
                    audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_ERROR", 5, 0, str, "", " Programming SCAIP protocol failed!");
	        }
	
			break;
			
		case SAC_MODE6_PROGRAM_BYTES:
			// 0x4D is address 77, the same byte mode 5 reads as the SCAIP options.
			final int byteAddress = 0x4D;
			final int byteCtr = 1;
			byte[] byteArray = new byte[byteCtr];
			
	    	byteArray[0] = (byte)0xEF;
			
			log(0, "Executing Special Action 6 - Attempting programming " + byteCtr + " byte(s) at address: " + byteAddress);
			for (int i = 0; i < byteCtr; i++) {
				log(0, "Intended programming - address: " + (byteAddress + i) + " data: " + IpacsProtocolRoutines.btoi(byteArray[i]));
			}
			
	        // Read old data from dongle as it was before any programming is done.
	        result = targetReadMem(ipacsTcl, 1, byteAddress, byteCtr, data);
	        if (result == 0) {
				for (int i = 0; i < byteCtr; i++) {
					log(0, "Device data at address: " + (byteAddress + i) + " is: " + IpacsProtocolRoutines.btoi(data[i]));
				}
	        }
	        else {
	        	// Declare read failure...
	        	sacState = SAC_STATE.ERROR;
	        }
	
	        if (sacState == SAC_STATE.SAC_MODE6_PROGRAM_BYTES) {
	        	// Preset result value for error reporting.
	        	resultCode = 1;
	        	
	        	// Change state to special action done and set back if programming is needed.
	        	sacState = SAC_STATE.DONE;
	          
	        	// Bytes are compared as unsigned values, so 0xEF read back matches 0xEF. The first
	        	// mismatch stops the loop and the whole block is rewritten.
	        	for (int i = 0; i < byteCtr && sacState == SAC_STATE.DONE; i++) { // Select DONE as breaking condition...
		            if (IpacsProtocolRoutines.btoi(data[i]) != IpacsProtocolRoutines.btoi(byteArray[i])) { // Compare as unsigned values.
		              log(0, "Data at address: " + (byteAddress + i) + " not correctly set. Programming needed.");
		              sacState = SAC_STATE.SAC_MODE6_PROGRAM_BYTES;
		            }
				}
	            if (sacState == SAC_STATE.DONE) { // All data already programmed
	        	    log(0, "No programming needed. Device was already up to date.");
	            }
	        }
	        
	        if (sacState == SAC_STATE.SAC_MODE6_PROGRAM_BYTES) {
	            resultCode = 0; // Clear error code for next programming round
	            log(0, "Programming " + byteCtr + " byte(s) at address: " + byteAddress);
	            // The source is byteArray, not data. The scratch buffer only holds the bytes read
	            // back.
	            result = targetWriteEE(ipacsTcl, byteAddress, byteCtr, byteArray, 0);
	            if (result == 0) {
	                sacState = SAC_STATE.DONE;
	            }
	            else {
	    		    sacState = SAC_STATE.ERROR;
	            }
	        }
	        str = createDeviceInfoStr();
	        if (sacState == SAC_STATE.DONE) {
		          if (resultCode == 1) {
		        	  // No further action taken
                      audLog(ch1Info.serialNo, "AUD_SPEC_ACT_6_PROGRAM_BYTES_OK", 5, 0, str, "", " No programming needed, target already up to date.");
		          }
		          else {
                      audLog(ch1Info.serialNo, "AUD_SPEC_ACT_6_PROGRAM_BYTES_OK", 5, 0, str, "", " Successfully programmed " + byteCtr + " bytes at address: " + byteAddress);
		          }
	        }
	        else {
               audLog(ch1Info.serialNo, "AUD_SPEC_ACT_6_PROGRAM_BYTES_ERROR", 5, 0, str, "", " Programming bytes failed!");
	        }
	
			break;
						
		case SAC_MODE7_HANDLE_SUPERCAP:
			int maxSuperCapAttempts = 5;
			
			log(0, "Executing Special Action 7 - handling super cap.");
			
			sacState = SAC_STATE.NO_ACTION;
			
			int superCapTestState = SCAP_TEST_STATE_FAILED; // Preset failed state for error reporting of all other than target error
			int superCapTestResult = SCAP_ERR_NOT_APPLICABLE;
			
			int superCapAttemptCtr = 0;
			
			final int superCapTestMethod = 1; // Test method reported to SMP.
	        
			// Verify target HW type
	        if (ch1Info.hwType == 769 || ch1Info.hwType == 1281) {
    			sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
	        }
	        else {
	        	log(0, "Super cap health test not applicable for target HW type: " + ch1Info.hwType + ". Bailing out.");
	        }
			
	        if (sacState == SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP) {
        		// Read current super cap test state and result.
	            result = targetReadGenInfo(ipacsTcl, 34, data);

	            if (result == 0) {
	            	superCapTestState = IpacsProtocolRoutines.btoi(data[0]);
	            	superCapTestResult = IpacsProtocolRoutines.btoi(data[1]);

	            	result = targetReadMem(ipacsTcl, 1, 93, 1, data);
		            if (result == 0) {
		            	// Read attempt counter.
		            	superCapAttemptCtr = IpacsProtocolRoutines.btoi(data[0]);
		            	// An unset counter (0xFF) or an idle test state starts the count from 0.
		            	// An idle state therefore never uses up an attempt.
		            	if (superCapAttemptCtr == 0xFF || superCapTestState == SCAP_TEST_STATE_IDLE) {
		            		// Restart counting when the counter is unset or the test state is idle.
		            		superCapAttemptCtr = 0;
		            	}

		            	str = "state: " + superCapTestState;
		            	str += " result: " + superCapTestResult;
		            	str += " current attempt counter: " + superCapAttemptCtr;

		            	// Report test status to log file...
	    	    		log(0, "Super cap health info: " + str + " for serial number: " + ch1Info.serialNo + " HW type: " + ch1Info.hwType);

	    	    		// Preset...
	    	    		sacState = SAC_STATE.DONE;
	    	    		
	            		if (superCapTestState == SCAP_TEST_STATE_IDLE) {
	            			// Super cap test requested.
	            			sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
	            		}
	            		else if (superCapTestState == SCAP_TEST_STATE_FAILED || superCapTestState == SCAP_TEST_STATE_DONE) {
	            			// Worked example with a limit of 5: a counter of 3 becomes 4 and a new
	            			// test is requested. A counter of 4 becomes 5, so no test is
	            			// requested, but this last result is still reported. The next session
	            			// reads 5 and switches to DONE_ALL.
	            			if (superCapAttemptCtr < maxSuperCapAttempts) {
	            				// Allow a new test to be requested unless maximum number of attempts has been reached.
	            				superCapAttemptCtr += 1;
	            				if (superCapAttemptCtr < maxSuperCapAttempts) {
	            					// Super cap test requested.
		            				sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
	            				}
	            			}
	            			else {
	            				// Maximum test attempts reached.
	            				superCapTestState = SCAP_TEST_STATE_DONE_ALL;
	            			}
	            		}

	            		// PENDING and DONE_ALL are left out, so neither a running test nor an
	            		// exhausted counter causes a write to address 93.
	            		if (superCapTestState == SCAP_TEST_STATE_IDLE || superCapTestState == SCAP_TEST_STATE_DONE || superCapTestState == SCAP_TEST_STATE_FAILED) {
	    	    			data[0] = (byte)superCapAttemptCtr;
	    	    			// Write super cap test attempt counter without post configuration.
	    	    			result = targetWriteEENoPostConfig(ipacsTcl, 93, 1, data, 0, false);
	    	    			if (result != 0) {
	    		            	log(0, "Super cap health test attempt counter write failed. Error code: " + result + ". Bailing out.");
	    	    		    	// Declare programming failure...
	    	    		    	sacState = SAC_STATE.ERROR;
	    	    			}
	            		}
	            	}
	            	else {
	            		log(0, "Super cap health test attempt counter read failed. Error code: " + result + ". Bailing out.");
	    		    	// Declare programming failure...
	            		sacState = SAC_STATE.ERROR;
	            	}
	            }

	            else if (result == 2) {
	            	// Set "supercap not implemented" data
	            	log(0, "Super cap health test functionality not implemented in remote node. Reporting this to SMP.");
	            	superCapTestState = SCAP_TEST_STATE_FAILED;
	            	superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
	            	sacState = SAC_STATE.DONE;
	            }

	            else {
	            	// Failed to read supercap test status from target for some other reason.
	            	log(0, "Super cap health test info request failed. Error code: " + result);
		    		// Declare programming failure...
		    		sacState = SAC_STATE.ERROR;
	            }
	        }
	        

	        // Do session control programming of super cap test state.
	        if (sacState == SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP) {        		
	        	if (superCapTestState == SCAP_TEST_STATE_IDLE) {
	        		log(0, "Special Action 7 - super cap test state idle. Setting pending state...");
	        	}
	        	else {
	        		log(0, "Special Action 7 - super cap test attempt counter: " + superCapAttemptCtr + ". Setting pending state...");
	        	}
	        		
        		// Session-control parameter 61 with value 1 asks the target to start a test
        		// (pending). Mode 8 sends value 0 to return it to idle.
        		result = targetSessionControl(ipacsTcl, 61, 1);
        		if (result == 0) {
        			log(1, "Super cap test state setting succeeded.");
        			// Only an idle start is shown as PENDING. For a DONE or FAILED state the
        			// previous result read from the target is reported, although a new test has
        			// just been requested.
        			if (superCapTestState == SCAP_TEST_STATE_IDLE) {
        				// Not read from target again thereby also ignoring any old results.
        		    	superCapTestState = SCAP_TEST_STATE_PENDING;
        		    	superCapTestResult = SCAP_ERR_NONE;
        			}
        			sacState = SAC_STATE.DONE;
        		}
        		else if (result == 6 || result == 7 || result == 2) {
	            	if (result == 6)
	            		log(0, "Super cap health test state setting failed: Invalid parameter type number. Bailing out.");
	            	else if (result == 7)
	            		log(0, "Super cap health test state setting failed: Invalid parameter value. Bailing out.");
	            	else
	            	    log(0, "Super cap health test state setting failed: Session control command not implemented in remote node. Bailing out.");
        			// Set super cap test state failed.
	            	superCapTestState = SCAP_TEST_STATE_FAILED;
	            	superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
	            	// Report to SMP.
	            	sacState = SAC_STATE.DONE;
        		}
        		else {        			
	            	log(0, "Super cap health test state setting failed. Error code: " + result);
            		// Declare set failure...
            		sacState = SAC_STATE.ERROR;
        		}
	        }

    	    if (sacState == SAC_STATE.DONE) {
        		// Report OK from here on.
        		result = 0;
        		
    	    	log(1, "Special Action 7 - handling super cap succeeded.");
	        	// Report supercap test result to SMP and add to AUD log.
	        	str = "serial number: " + ch1Info.serialNo + " superCapTestState: " + superCapTestState + " superCapTestResult: " + superCapTestResult +
	        		  " superCapAttemptCtr: " + superCapAttemptCtr + " superCapTestMethod: " + superCapTestMethod + " HW type: " + ch1Info.hwType; 
	        	// Nothing reaches SMP while a test is pending or once all attempts are used.
	        	// superCapData is replaced only when a finished or failed result is reported.
	        	if (superCapTestState == SCAP_TEST_STATE_PENDING || superCapTestState == SCAP_TEST_STATE_DONE_ALL) {
	        		if (superCapTestState == SCAP_TEST_STATE_PENDING) {
	        			log(0, "Special Action 7 - pending state detected. Skipping reporting to SMP: " + str);
	        		}
	        		else {
	        			// No more test attempts, nothing is reported to SMP.
	        			log(0, "Special Action 7 - no more test attempts. Skipping reporting to SMP: " + str);
	        		}
	        	}
	        	else {
	        		// Test done and not yet reported
		        	log(0, "Special Action 7 - will report to SMP via diagnostics: " + str);
		            String str2 = createDeviceInfoStr();
        		    audLog(ch1Info.serialNo, "AUD_SPEC_ACT_7_HANDLE_SCAP", 5, superCapTestState, str2, Integer.toString(superCapTestResult), str);
        		    // Save data of super cap test attempts for SMP transfer.
        		    superCapData = new SuperCapData(ch1Info.serialNo, ch1Info.hwType, superCapAttemptCtr, superCapTestState, superCapTestResult, superCapTestMethod);
	        	}
    	    }
            
			break;
			
		case SAC_MODE8_RESET_SUPERCAP:
			log(0, "Executing Special Action 8 - resetting super cap.");
			
			sacState = SAC_STATE.NO_ACTION;
	        
	        // superCapTestState and superCapTestResult are declared under the mode 7 label. All
	        // cases share one switch scope, so this case must assign both before reading them,
	        // because those declarations never ran on this path.
	        superCapTestState = SCAP_TEST_STATE_FAILED; // Preset failed state for error reporting of all other than target error
	        superCapTestResult = SCAP_ERR_NOT_APPLICABLE;
	        
			// Verify target HW type
	        if (ch1Info.hwType == 769 || ch1Info.hwType == 1281) {
	        	sacState = SAC_STATE.SAC_MODE8_RESET_SUPERCAP;
	        }
	        else {
	        	log(0, "Super cap health test not applicable for target HW type: " + ch1Info.hwType + ". Bailing out.");
	        }
			
	        if (sacState == SAC_STATE.SAC_MODE8_RESET_SUPERCAP) {
        		// Read current super cap test state and result.
	            result = targetReadGenInfo(ipacsTcl, 34, data);

	            if (result == 0) {
	            	superCapTestState = IpacsProtocolRoutines.btoi(data[0]);
	            	str = "state: " + superCapTestState;
	            	superCapTestResult = IpacsProtocolRoutines.btoi(data[1]);
	            	str += " result: " + superCapTestResult;

	            	// Report test status to log file...
    	    		log(1, "Super cap health info: " + str + " for serial number: " + ch1Info.serialNo + " HW type: " + ch1Info.hwType);
    	    		
            		// An already idle target needs no session control. It goes straight to DONE
            		// and is still written to the AUD log.
            		if (superCapTestState == SCAP_TEST_STATE_IDLE) {
            			sacState = SAC_STATE.DONE;
            		}
	            }

	            else if (result == 2) {
	            	// Set "supercap not implemented" data
	            	log(0, "Super cap health test functionality not implemented in remote node. Reporting this to SMP.");
	            	superCapTestState = SCAP_TEST_STATE_FAILED;
	            	superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
	            	sacState = SAC_STATE.DONE;
	            }

	            else {
	            	// Failed to read supercap test status from target for some other reason.
	            	log(0, "Super cap health test info request failed. Error code: " + result);
		    		// Declare programming failure...
		    		sacState = SAC_STATE.ERROR;
	            }
	        }

	        // Do session control programming of super cap test state to idle.
	        if (sacState == SAC_STATE.SAC_MODE8_RESET_SUPERCAP) {
           		// Reached only when the state read from the target was not idle.
           		log(1, "Special Action 8 - super cap test state not idle. Resetting to idle state...");
	    		result = targetSessionControl(ipacsTcl, 61, 0);
	    		if (result == 0) {
	    			log(1, "Super cap test state setting succeeded.");
			    	superCapTestState = SCAP_TEST_STATE_IDLE;
			    	superCapTestResult = SCAP_ERR_NONE;
	    			sacState = SAC_STATE.DONE;
	    		}
	    		else if (result == 6 || result == 7 || result == 2) {
	            	if (result == 6)
	            		log(0, "Super cap health test state setting failed: Invalid parameter type number. Bailing out.");
	            	else if (result == 7)
	            		log(0, "Super cap health test state setting failed: Invalid parameter value. Bailing out.");
	            	else
	            	    log(0, "Super cap health test state setting failed: Session control command not implemented in remote node. Bailing out.");
	    			// Set super cap test state failed.
	            	superCapTestState = SCAP_TEST_STATE_FAILED;
	            	superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
	            	// Report to SMP.
	            	sacState = SAC_STATE.DONE;
	    		}
	    		else {
	            	log(0, "Super cap health test state setting failed. Error code: " + result);
            		// Declare set failure...
            		sacState = SAC_STATE.ERROR;
	    		}
	        }

    	    if (sacState == SAC_STATE.DONE) {
        		// Report OK from here on.
        		result = 0;
    	        	
    	    	log(1, "Special Action 8 - resetting super cap succeeded.");
	        	// Add test state to AUD log.
	        	str = "serial number: " + ch1Info.serialNo + " superCapTestState: " + superCapTestState + " superCapTestResult: " + superCapTestResult + " HW type: " + ch1Info.hwType; 
	        	
	        	log(0, "Special Action 8 - reporting to AUD log: " + str);
	            String str2 = createDeviceInfoStr();
    		    audLog(ch1Info.serialNo, "AUD_SPEC_ACT_8_RESET_SCAP", 5, superCapTestState, str2, Integer.toString(superCapTestResult), str);
    	    }
            
			break;
			
	        
	      case ERROR: // Something went wrong!

	    	  log(0, "Special Action AUD operation failed! Bailing out.");
	    	  
	    	  // Codes 1 and 4 are kept as they are. Every other failure code, including 0 left by
	    	  // a check that failed without a target error, is reported as 1.
	    	  if (result != 1 && result != 4) {
	    		  result = 1;
	    	  }
	    	  done = true;
	    	  break;
	    	  
	      case DONE: // Something went hopefully right!

	          if (result == 0) {
	        	  
	    		  log(0, "Special Action terminated OK. AUD operation ends.");

	    		  // Duration...
		          tmp = sDurationTimerGet();
		          // Whole seconds split into minutes and seconds: 125 is logged as "2m, 5s".
		          log(0, "Elapsed update time (this session): " + tmp / 60 + "m, " + tmp % 60 + "s.");
		          result = 5;
	    	  }

	          else {
	    		  log(0, "Special Action terminated with errors. AUD operation failed!");
	          }
	    	  
	          // DONE can only pass on 0, 1, 4 or 5. Any other code from the last target call
	          // becomes 1. A result of 0 never gets here, because it was turned into 5 above.
	          if (!(result == 0 || result == 1 || 
	        		result == 5 || result == 4)) {
	    		  result = 1;
	          }
	    	  done = true;
	    	  break;
	    	  
	        default:
	      	    done = true;
	      	    break;

	        } // Switch sacState

    } // While
    
	// A session that stops mid-action always reports 1, even if the current state had already
	// reached DONE.
	if (!sessionRunning) {
		result = 1;
	}

    // Possible return values: 0 when no action ran (NO_ACTION), 5 when an action finished through
    // DONE with result 0, 4 when the target reported it, and 1 for every other failure or when the
    // session stopped.
    return result;
} // processSpecialAction
	  
}
