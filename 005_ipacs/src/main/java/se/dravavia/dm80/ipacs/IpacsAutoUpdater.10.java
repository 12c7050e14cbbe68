package se.dravavia.dm80.ipacs;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.DefaultAsteriskServer;

import se.dravavia.dm80.common.AlarmHandlerInterface;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.smp.SmpFileHandling;
import se.dravavia.dm80.ipacs.settings.IpacsSettings;

public class IpacsAutoUpdater implements ActionListener, Protocol {
	
	
	private IpacsTransmissionControlLayer ipacsTcl1; // IPACS Transmission Control Layer channel 1
	
	private IpacsFileHandler fileHandler; // File handling of IPACS firmware image files
	
	public IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo(); // Target info parsed out from IPACS module 
	public IpacsProtocolConstants.TargetInfo ch2Info = new IpacsProtocolConstants.TargetInfo(); // Target info parsed out from IPACS module
	private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo(); // Contains the qualifying target info 
	
	private int pos; // Index shown in the log prefix
	
	private IpacsLogger log; // IPACS logger, used for audit logging
	
	private IpacsServerParameters params;
	
	private boolean sessionRunning;
	
	private BufferedInputStream in; // Buffered input stream for reading from the main firmware file
	private File f; // IPACS firmware file, main
	private SttLogger logger; // low volume debug logging

	private File auxFwFile; // Aux FW file
	private FileInputStream auxFwStream; // Input stream for reading from the Aux FW file.
	private BufferedInputStream auxFwBufferedStream; // Buffered input stream for reading from the Aux FW file.
	private int auxFwFileSize; // Size in bytes of the Aux FW file


	private BufferedWriter audLogStream; // Stream used for writing into the target specific AUD log file.
	private boolean audLoggingEnabled; // Indicates whether or not audit logging is enabled or not.
	private int audLoggingLevel; // Indicates the level of audit logging enabled
	private File audLoggingFile; // Audit logging file for this server/target.
	private String audLogFilename; // Name of the target specific AUD logging file
	
	private byte[] mainFwBuff; // Buffer containing the main FW image from which auxiliary info can be extracted.



	/**
	* Handles the main firmware file and extracts HW type, SW type and version info from its contents.
	* The location of the Flash BIOS core is at address 400.
	* @return true if operation went OK, false if error.
	*/
	private boolean handleMainFwFile() {
		boolean result = false;
		
                // Signature characteristics and database addresses of Flash BIOS image
                int BINFO_ADDR = 0x190;                                  // Address of database in Boot Flash
                int INFO_ID0 = 0x67;                                   // Identifier bytes
                int INFO_ID1 = 0x11;
		int INFO_ID2 = 0x13;
		
		if(qualInfo.mainFwFile == null) {
			log(0, "handleMainFwFile(): No file object supplied. Bailing out");
			result = false;
		}
		else {
			// mainFwBuff is indexed up to BINFO_ADDR+15 (0x19F), so it must hold at least 0x1A0
			// bytes. This applies even when readSfd reports success.
			result = fileHandler.readSfd(qualInfo.mainFwFile.getPath(), mainFwBuff, 128*1024);
			// Check if it looks OK...
			if(result) {
				// All three identifier bytes at offsets +8 to +10 must match before any field is
				// read. On a mismatch the method returns false and the main fields of qualInfo
				// keep their previous values.
				if(	(IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+8]) == INFO_ID0) &&
				(IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+9]) == INFO_ID1) &&
				(IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+10]) == INFO_ID2)) {
					
					// HW type is stored low byte first: the byte at offset +14 is the low byte and
					// +15 the high byte. For example, 0x34 at +14 and 0x12 at +15 give 0x1234
					// (4660).
					int hwType = (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+15])<<8) + IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+14]);
					// SW type uses the same low-byte-first layout, at offsets +6 (low) and +7
					// (high).
					int swType = (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+7])<<8) + IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR+6]);
					// The version comes from the three bytes at offsets +3 to +5, just below the
					// SW type bytes.
					int version = IpacsProtocolRoutines.btoiBuff(mainFwBuff, BINFO_ADDR+3, 3);
										
					log(2, "handleMainFwFile(): Firmware file contains HW type: " + hwType + " SW type: " + swType + " Version: " + IpacsProtocolRoutines.verToString(version));
					qualInfo.hwTypeMain = hwType;
					qualInfo.swTypeMain = swType;
					qualInfo.versionMain = version;
										
				}
				else {
					log(0, "handleMainFwFile(): No hardware type and Flash BIOS core information exists in firmware file. You need a newer firmware file. Operation failed.");
					result = false;
				}
			}
		}
		
		return result;
	}



	/**
	* Handles the auxiliary firmware file and extracts HW type, SW type and version info from its filename.
	* @return Zero if operation went OK, 1 if error.
	*/
	private int handleAuxFwFile() {
		int result = 0; // Zero indicates OK, non-zero indicates errors
		int hwType = 0;
		int swType = 0;
		int version = 0;
		int val[] = new int[1]; // Result int from searchForInt() function
		
		if(qualInfo.auxFwFile == null) {
			log(0, "handleAuxFwFile(): No file object supplied. Bailing out");
			result = 1;
		}
		
		if(result == 0) {
			// Extract the HW type from the file name
			int pos = searchForInt(qualInfo.auxFwFile.getName(), "hwtype", 0, val);
			if(pos < 0) {
				log(0, "handleAuxFwFile(): Error: Could not find hardware type info in Aux file name: " + qualInfo.auxFwFile.getName());
			}
			else {
				log(3, "handleAuxFwFile(): HW type number extracted from file name: " + val[0]);
				hwType  = val[0];
			}
		
			if(pos >= 0) {
				// Extract the SW type from the file name
				pos = searchForInt(qualInfo.auxFwFile.getName(), "swtype", pos, val);
				if(pos < 0) {
					log(0, "handleAuxFwFile(): Error: Could not find software type info in Aux file name: " + qualInfo.auxFwFile.getName());
				}
				else {
					log(3, "handleAuxFwFile(): SW type number extracted from file name: " + val[0]);
					swType = val[0];
				}
			}
		
			if(pos >= 0) {
				// Extract the major version number from the file name
				pos = searchForInt(qualInfo.auxFwFile.getName(), "ver", pos, val);
				if(pos < 0) {
					log(0, "handleAuxFwFile(): Error: Could not find major version number in Aux file name: " + qualInfo.auxFwFile.getName());
				}
				else {
					log(3, "handleAuxFwFile(): Major version number extracted from file name: " + val[0]);
					version = val[0];
				}
			}
		
			if(pos >= 0) {
				// Extract the mid version number from the file name
				pos = searchForInt(qualInfo.auxFwFile.getName(), ".", pos, val);
				if(pos < 0) {
					log(0, "handleAuxFwFile(): Error: Could not find mid version number in Aux file name: " + qualInfo.auxFwFile.getName());
				}
				else {
					log(3, "handleAuxFwFile(): Mid version number extracted from file name: " + val[0]);
					// Each version part takes 8 bits. A part above 255 runs into the bits of the
					// part before it.
					version <<= 8;
					version |= val[0];
				}
			}
		
			if(pos >= 0) {
				// Extract the minor version number from the file name
				pos = searchForInt(qualInfo.auxFwFile.getName(), ".", pos, val);
				if(pos < 0) {
					log(0, "handleAuxFwFile(): Error: Could not find minor version number in Aux file name: " + qualInfo.auxFwFile.getName());
					result = 1;
				}
				else {
					log(3, "handleAuxFwFile(): Minor version number extracted from file name: " + val[0]);
					version <<= 8;
					version |= val[0];
					
					// All info complete...
					log(1, "handleAuxFwFile(): Firmware file name contains HW type: " + hwType + " SW type: " + swType + " Version: " + IpacsProtocolRoutines.verToString(version));				
				}
			}
			else {
				// An earlier failure skips every later step and reaches this point with pos < 0.
				// Only a failed minor-number search sets the error at its own step.
				result = 1;
			}
		}
		
		// These fields are written even on failure. They then hold the parts parsed before the
		// failure and zero for the rest, so they are only meaningful when 0 is returned.
		qualInfo.hwTypeAux = hwType;
		qualInfo.swTypeAux = swType;
		qualInfo.versionAux = version;
		
		if(result == 0) {
			// If it looks OK...open the file for reading
    	    try {
				// The opened streams stay in fields until closeAuxFwFile releases them.
				auxFwFile = new File(qualInfo.auxFwFile.getPath());
				auxFwStream = new FileInputStream(auxFwFile);
				auxFwBufferedStream = new BufferedInputStream(auxFwStream);
    	    	log(1, "handleAuxFwFile(): Successfully opened input file: " +  qualInfo.auxFwFile);
			} catch (Exception e) {
	    		log(0, "handleAuxFwFile(): Error opening input file: " + qualInfo.auxFwFile + ". Error message:" + e.getMessage());
				result = 1;
			}
		}
		
		// Also get the aux file size
		if(result == 0) {
    	    try {
    	    	auxFwFileSize = (int)auxFwFile.length();
    	    	log(3, "handleAuxFwFile(): Successfully obtained file size: " + auxFwFileSize + " for file: "  +  qualInfo.auxFwFile);
			} catch (Exception e) {
	    		log(0, "handleAuxFwFile(): Error obtaining file size for file: " + qualInfo.auxFwFile + ". Error message:" + e.getMessage());
				result = 1;
			}			
		}
		
		
		return result;
	}
	
	
	/**
	* Closes the auxiliary firmware file if is was opened correctly
	* @return Zero if operation went OK
	*/
	private int closeAuxFwFile() {
		// This returns 0 when no stream was ever opened.
		int result = 1; // assume the worst..
		
		try {
			if(auxFwBufferedStream != null) {
				auxFwBufferedStream.close();
				log(2, "closeAuxFwFile(): Successfully closed the Aux FW file.");
			}		
			result = 0;
		} catch (Exception e) {
    		log(0, "closeAuxFwFile(): Error closing Aux FW file: " + e.getMessage());
		}
		
		return result;
	}	

	
	
	
	
	/**
	* Reads data from the opened Auxiliary Firmware file.
	* @param buff Destination buffer for the read data.
	* @param offset Destination offset within destination buffer for read data
	* @param length Number of bytes to read
	* @return Number of actually read bytes
	*/
	private int readAuxFwFile(byte buff[], int offset, int length) {
		
		int ctr = 0;
		try {
			int size = (int) auxFwFile.length();
			// The loop is bounded by the whole file size, not by what is left in the stream. After
			// end of stream, read() returns -1, which is stored as 0xFF.
			while (ctr < size && ctr < length) {
			    // One byte is consumed before the bounds check. On overflow, 0 is returned and the
			    // bytes already taken from the stream are not put back.
			    int dat = auxFwBufferedStream.read();
			    if(offset+ctr >= buff.length) {
					log (0, "readAuxFwFile(): Error - attempt reading more data than buffer can handle. Bailing out.");
					ctr = 0;
					return ctr;
			    }
			    buff[offset+ctr] = (byte)dat;
			    ctr++;
			}
		}
		catch (IOException e) {
			log(0, "Error reading input file: "+auxFwFile + " Error message:" + e.getMessage());
			ctr = 0;
		}
		
		return ctr;
	}	

	
	/**
	* Reads data from input file.
	* @param buff Destination buffer for the read data.
	* @param offset Destination offset within destination buffer for read data
	* @param length Number of bytes to read
	* @return Number of actually read bytes
	*/
	private int readInputFile(byte buff[], int offset, int length) {
		
		int ctr = 0;
		try {
			int size = (int) f.length();
			// This follows the same rules as readAuxFwFile, but for the main file through f and
			// in.
			while (ctr < size && ctr < length) {
			    int dat = in.read();
			    if(offset+ctr >= buff.length) {
					log (0, "readInputFile(): Error - attempt reading more data than buffer can handle. Bailing out.");
					ctr = 0;
					return ctr;
			    }
			    buff[offset+ctr] = (byte)dat;
			    ctr++;
			}
		}
		catch (IOException e) {
			log(0, "Error reading input file: "+e.getMessage());
			ctr = 0;
		}
		
		return ctr;
	}	
	
	/**
	* Closes the input file.
	* @return true if closing went OK
	*/
	private boolean closeInputFile() {
		boolean result = false;

		try {
			if(in != null) {
				in.close();
				log(2, "Successfully closed the input file.");
			}		
			result = true;
		} catch (Exception e) {
    		log(0, "Error closing input file: "+e.getMessage());
		}
		
		return result;
	}

	
	/**
	* Checks if the supplied directory exists, and if not it will be created
	* param File descriptor pointing to the directory in question
	* @return true if operation went OK
	*/	
	private boolean checkAndCreateDir( File path) {
		boolean stat = true;
		
	    try {
			if(!path.exists()) {
				// The mkdirs result is not checked. Only a thrown exception makes this method
				// return false.
				path.mkdirs();
			}
	    } catch (Exception e) {
	    	log(0, "Error checking/creating directorey structure: " + path.getName() + ". Error message: " +  e.getMessage());
	    	stat = false;
		}
		
		return stat;
	}


	/*
	* Function searchForInt
	* This method looks for the supplied string identifier and then extracts an integer value from the string following the identifier string.
	* parameters
	* srcStr - Source string
	* identStr - String contained in srcStr which the system is looking for, followed by one or several digits 
	* startPos - Position within src where to start the search.
	* digitResult - Array of integers acting as container for the resulting digits from the conversion
	* @return The position in srcStr where the digit string ends. If anything goes wrong, -1 is returned.
	*/
	private int searchForInt(String srcStr, String identStr, int startPos, int digitResult[]) {
		int result = -1;
		// Both strings are lowercased, so the identifier matches in any case.
		String src = srcStr.toLowerCase();
		String ident = identStr.toLowerCase();
		
		if(digitResult.length < 1) {
			log (0, "searchForInt(): Error: Zero size int array supplied.");
		}
		else {
			// The result slot is reset first, so every failure path leaves it at 0.
			digitResult[0] = 0;

            // Make sure the start position lies within the string
            if(startPos < 0)
                log(0, "searchForInt(): Error: Negative startPos supplied.");
            else if(startPos >= src.length())
                log(0, "searchForInt(): Error:  startPos: "+startPos + " out of bounds. String length is:  "+src.length() + ", string contents: "+src+".");
            else
            {
            	// Do a case insensitive search for the presence of the supplied identifier string in the supplied string.
            	int pos = src.indexOf(ident, startPos);
                if(pos >= 0)
                {
                    log(4, "searchForInt(): String: " + ident + " found at pos: " + pos + " in source string: "+src);
                    pos = pos + ident.length(); // Skip the text and point at first digit
                    // Traverse the source string and extract all subsequent digits (if such exists)
                    String digits = "";
                    // Only ASCII digits are taken; a sign is not.
                    while (pos < src.length() && (src.charAt(pos) >= '0' && src.charAt(pos) <= '9'))
                    {
                        digits += src.charAt(pos);
						pos++;
                    }

                    log(4, "searchForInt(): Extracted digit string: " + digits);
                    // Convert the digits into an integer
                    try {
                    	// An empty digit string, or one too large for an int, throws here and
                    	// gives -1. On success the position just past the last digit is returned;
                    	// for example, "hwtype5" returns 7.
                    	int val = Integer.parseInt(digits);
                    	log(4, "searchForInt(): Found integer: " + val);
                    	digitResult[0] = val; // Return the number
                    	result = pos;
                    } catch (NumberFormatException ex) {
                    	log(0, "searchForInt(): No integer found in string: "+ digits + ". Bailing out.");
                    }
                } else {
                    log(0, "searchForInt(): String: " + ident + " not found in source string: "+src +" from position: "+startPos+" and on.");
                }
            } // If - Make sure the start position lies within the string
		   } // digitResult.length >= 1
		
		return result;
	}
	
	/**
	* Converts a duration parameter given in hours, or in days when above 200, to minutes.
	* 
	* @param param The value for the duration
	*
	* @return Value in minutes
	*/
	private int convertFromHoursOrDays(int param) {
		int tmp;
		
		// Values 0 to 200 are hours. Values 201 and above are days counted from 200, capped at 45
		// days. For example, 12 gives 720, 230 gives 30 days (43200), and 300 gives 45 days
		// (64800).
		if(param >= 201) {
			// Days extension added
			param -= 200;
			if(param > 45) {
				param = 45; // Set max value for days
			}
			tmp = param * 24 * 60; // Calc. min from days
		}
		else {
			// Hours
			tmp = param * 60; // Calc. min from hours
		}
		return tmp;
	}	
	
	/**
	* Utility to set a delay of the current thread.
	* 
	* @param ms Delay time in milliseconds
	*/		
	private void msDelay(long ms) {
	    try {
	        Thread.sleep(ms);
	    } catch (InterruptedException ex) {
	    	log (0, "Error - msDelay() terminated prematurely due to interruption.");
	    }
	}

	/**
	* Starts target specific audit logging
	* 
	* @param audLogDir Directory where to save the audit log files
	* @param audLogFileName Name of the target specific audit logging file
	* @param logLevel Highest log level written to the audit logging file
	*
	* @return true if the open/creation of the file went well else no
	*/	
	private boolean startAudLogging(File audLogDir, String audLogFileName, int logLevel) {
		boolean result = false;
		boolean stat;
		
		stat = checkAndCreateDir(audLogDir);
		if(!stat) {
			log(0, "Error when creating AUD logging directory. Bailing out.");
		}
		else {
			audLoggingFile = new File(audLogDir, audLogFileName);
			
		    try {
		    	audLogStream = new BufferedWriter(new FileWriter(audLoggingFile, true)); // Use append parameter = true
				// The flag is set before the log call below, so the start message goes into the
				// new file. The file is opened in append mode, so earlier sessions are kept.
				audLoggingEnabled = true;
				audLoggingLevel = logLevel;
				result = true;
				log(0, "Started target specific AUD logging to file: " + audLogFileName);
			} catch (Exception e) {
				log(0, "Error creating AUD log file: " + audLoggingFile.getName() + ". Error message: " + e.getMessage());					
			}
		}
		
		return result;
	}

	/**
	* Stops the target specific audit logging
	* 
	*/	
	private void stopAudLogging() {
		
		if(audLoggingEnabled) {
			log(0, "Stopping target specific AUD logging: " + audLogFilename);
			
			// The flag is cleared before the trailer is written. Any error below therefore goes
			// only to the debug logger and not to the closing file.
			audLoggingEnabled = false;
		    try {
		    	audLogStream.write("\r\n");
		    	audLogStream.write(";--------------------------------------------------------------------------------------------------------------------------------\r\n");
		    	audLogStream.write("\r\n");
		    	audLogStream.close();
			} catch (Exception e) {
				log(0, "Error closing AUD log file: " + audLoggingFile.getName() + ". Error message: " + e.getMessage());
			}
		}
	}	

	/**
	* This method writes the supplied string to the appropriate logging file
	* 
	* @param level Level of the instance. Used for filtering nonwanted log info.
	* @param str The sring that's bound to be logged
	*/
	private void log(int level, String str) {
	    // Every message reaches the debug logger whatever its level. Only the AUD file is
	    // filtered, keeping levels at or below audLoggingLevel.
	    logger.debug("AutoUpdater[" + pos + "]: " + str);
	    
	    // Check if target specific AUD logging is enabled or not... 
	    if(audLoggingEnabled && level <= audLoggingLevel) {
			Calendar cal = Calendar.getInstance();
			// A new formatter is made per call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String totStr = sdf.format(cal.getTime());
			totStr += ": ";
			totStr += level + "-";
			totStr += str;
			try {
				audLogStream.write(totStr + "\r\n");
				// Also flush the stream to prevent loss of data if crashed
				audLogStream.flush();
			} catch (Exception e) {
				// Clearing the flag first stops the recursive log call from writing to the failing
				// file again. AUD logging then stays off until it is started again.
				audLoggingEnabled = false; // Avoid writing the error to the failing file again
				log(0, "Error when writing to AUD log file: " + audLoggingFile.getName() + ". Error message: " + e.getMessage());
			}
		}
	    
	}

	/**
	* This method creates a comma separated device info string for the audit log
	* 
	*/

	private String createDeviceInfoStr()
	{
		// This builds 30 fields in a fixed order, with no trailing comma. Readers go by position,
		// so reordering shifts every later column. Only the three target type and version fields
		// come from ch2Info.
		String str = "";

		// DeviceHWType
		str += ch1Info.hwType+",";
		
		// DeviceSWType
		str += ch1Info.swType+",";
		
		// DeviceSWVersion
    	str += IpacsProtocolRoutines.verToString(ch1Info.version)+",";

		// TargetHWType
		str += ch2Info.hwType+",";
		
		// TargetSWType
		str += ch2Info.swType+",";
		
		// TargetSWVersion
    	str += IpacsProtocolRoutines.verToString(ch2Info.version)+",";
		
		// AlarmReceiver
		str += ch1Info.medicalReceiver+",";

		// AlarmCode
		str += ch1Info.medicalAlarmCode+",";

		// CallType
		str += ch1Info.medicalAlarmProtocol+",";

		// TestAlarmReceiver
		str += ch1Info.testAlarmReceiver+",";

		// TestAlarmCode
		str += ch1Info.testAlarmCode+",";

		// TestAlarmCallType
		str += ch1Info.testAlarmProtocol+",";

		// Apn
		str += ch1Info.apn+",";

		// IMSI
		str += ch1Info.deviceIMSI+",";

		// IMEI
		str += ch1Info.deviceIMEI+",";

		// RSSI
		str += ch1Info.deviceRSSIIndicator+",";
		
		// RSSI
		str += ch1Info.deviceRSSIVal+",";

		// TestAlarmInterval
		str += ch1Info.testAlarmInterval+",";

		// OnlinePollInterval
		str += ch1Info.onlinePollInterval+",";

		// TestAlarmTimerValue
		str += ch1Info.testAlarmTimerValue+",";

		// OnlinePollTimerValue
		str += ch1Info.onlinePollTimerValue+",";

		// CallType
		str += ch1Info.callType+",";

		// OnlinePingInterval
		str += ch1Info.onlinePingInterval+",";

		// OnlinePingTimerValue
		str += ch1Info.onlinePingTimerValue+",";

		// PowerMode
		str += ch1Info.powerMode+",";

		// BatteryLevel
		str += ch1Info.batteryLevel+",";

		// BatteryLowLevel
		str += ch1Info.batteryLowLevel+",";

		// ChargeTimer
		str += ch1Info.chargeTimer+",";

		// ResetDetectedFlag
		str += ch1Info.resetDetectedFlag+",";

		// ResetTime
		str += ch1Info.resetTime;

		return str;
	}

	/**
	* This method passes the audit log info to the audit logger
	* 
	*/
	private void audLog(String ser, String mode, int type, int res, String deviceInfo, String extraInfo, String str) {
		
		// The seven values are joined with commas, and deviceInfo adds its own 30 columns, giving
		// 36 columns in all.
		log.audLog(ser+","+mode+","+type+","+res+","+deviceInfo+","+extraInfo+","+str);
		
	}

	/**
	 * This always returns false.
	 */
	public boolean isAbleToCommunicateWithRemoteParty(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel) {
		return false;
	}
	
	public void handleAlarmCall(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel, int lineNumber, Date timeOfAlarmCall, DbApi dbApi, int phoneLineUsageID, AlarmHandlerInterface commonHandler, String incomingChannelName, DefaultAsteriskServer asteriskServer) {
		return;// Not supported
	}
	
	public void endOperations(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel, DbApi dbApi) {
		return; // not supported yet
	}

	/**
	 * Callers always get null here.
	 */
	public String getAlarmCode() {
		return null; // not supported yet
	}

	public byte[] readSettings(String serialNumber) throws Exception
	{
		
		// The session runs first. The file at the read-settings path is then read, and
		// cleanupSettings deletes that same path.
		sessionRunning = true;
		processTeleProg(ipacsTcl1);
		
		byte[] blobfileContent = SmpFileHandling.readBinaryFile(SmpFileHandling.makeReadSettingFilePath(serialNumber),logger);
		return blobfileContent;
	}
	
	public boolean writeSettings(String serialNumber, byte[] settingsData, byte[] settingsWriteMask)
	{
		logger.info("Skriv settingsblob till fil \u5d20kalle ipacs i r\u4d34 mapp med..\u5832\u4d34 filnamn");
		
		// Settings data followed by the write mask
	    byte[] newbuf = new byte[settingsData.length * 2];
	    
	    System.arraycopy(settingsData, 0, newbuf, 0, settingsData.length);
	    
	    // settingsData.length bytes are copied from the mask, so the mask must be at least as long
	    // as the data or arraycopy throws. For 64 data bytes the file is 128 bytes, with the mask
	    // starting at offset 64.
	    System.arraycopy(settingsWriteMask, 0, newbuf, settingsData.length, settingsData.length);
	    
		String filename = SmpFileHandling.createSettingsFilename(serialNumber);
		SmpFileHandling.createBinaryFile(logger,"/var/lib/dm80/audfiles/teleprog-jobs/", filename, newbuf);		
		
		logger.info("returnera ett objekt till ipacs med info om vad den ska g? el s\u5834ittar den bara i sin skrivmapp f?eleprog-write... \u5828ittar en fil..eller ej");
		
		// The job file is written before the session is processed.
		sessionRunning = true;
		processTeleProg(ipacsTcl1);
		
		// This returns false whatever the outcome.
		return false;
	}
	
	public void cleanupSettings(String serialNumber)
	{
		SmpFileHandling.deleteFile(SmpFileHandling.makeReadSettingFilePath(serialNumber),logger);
	}
	
	@Override
	public boolean writeHeartBeatIntervalInMinutes(int interval) {
		logger.info("Calling writeHeartBeatIntervalInMinutes with value: " + interval + " minutes");
		IpacsSettings settings = IpacsSettings.getInstance();
		boolean disableRestoreOnPing = settings.get(IpacsSettings.IpacsBool.DisableRestoreOnPing);
		// Mode, enable flag and ping interval are all set before the session starts.
		qualInfo.specialActionEnabled = true;
		qualInfo.specialActionMode = 4; // Set ping interval mode
		// And set the internal heartbeat limit parameter interval here
		params.pingInterval = interval;

		sessionRunning = true;
		processSpecialAction(ipacsTcl1, disableRestoreOnPing);

		return false;
	}

}
