package se.dravavia.dm80.ipacs;

import java.awt.event.ActionListener;
import java.io.File;
import java.net.InetAddress;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.Protocol;

public class IpacsAutoUpdater implements ActionListener, Protocol
{
	private IpacsTransmissionControlLayer ipacsTcl1;
	private IpacsTransmissionControlLayer ipacsTcl2;
	private IpacsAudTargetQualification qualificationHandler;

	public IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
	public IpacsProtocolConstants.TargetInfo ch2Info = new IpacsProtocolConstants.TargetInfo();
	private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();

	private int pos;
	private int socketNo;
	private InetAddress clientAdress;
	private int clientPort;
	private IpacsLogger log;
	private IpacsServerParameters params;
	private int postProcessingEventType;
	private boolean sessionRunning;
	private IpacsPacketInterface packetInterface;
	private IpacsMessageBuffer txBuffer;
	private boolean auxFwUpdateIsCellular = false;
	private boolean auxFwUpdateIsCellularNative = false;
	private SttLogger logger;
	private String audLogFilename;
	private boolean sTimer1Flag;

	/**
	 * Runs the automatic update session as a state machine over ipacsTcl1, and over ipacsTcl2 for
	 * the Aux processor. Each state first sets its default next state and then overrides it. The
	 * result is 0 when the last step gave 0 or 5, stays 4 if it was 4, and is 1 otherwise.
	 */
	private int processIpacsAudSession(boolean disableRestoreOnPing)
	{
		int tmp2 = 0;
		int tmp3 = 0;
		// If sessionRunning is already false, the loop never runs and this default makes the
		// method return 1.
		int result = 1; // Failure is default state
		AUD_STATE audState = AUD_STATE.INIT;
		byte[] data = new byte[16416];
		byte[] wrData = new byte[16416];
		int blockCnt = 0;
		int writeAddress = 0;
		int maxCfgBytes32 = 0;
		long berCsum32 = 0;
		int[] bootStat = new int[2];

		IpacsTransmissionControlLayer ipacsTcl = ipacsTcl1;

		
			while (sessionRunning) // Set false by off CMD or error
			{
				switch (audState)
				{
				case INIT:
					audState = AUD_STATE.DONE;
					audState = AUD_STATE.CH1_IDENTIFICATION; // Same state here
					break;
				
				case CH1_IDENTIFICATION:
				{
					// ERROR is preset, and only a full run of session control, logon and both info
					// reads moves on.
					audState = AUD_STATE.ERROR;
					int tmp = 2;

					// For this alarm type, the extra 0xc bits are added to the value 2 sent with
					// session control command 52.
					if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[13])
						tmp |= 0xc;

					result = targetSessionControl(ipacsTcl, 52, tmp);
					if (result != 0)
						log(0, "Interruption mode setting failed! Bailing out.");

					if (result == 0)
					{
							result = authLogon(ipacsTcl,
									IpacsProtocolConstants.AUTH_LOGON_PASS[7],
									7);
							if (result != 0)
								log(0, "Log on to target failed! Bailing out.");
					}

					if (result == 0)
					{
						result = readGeneralInfo(ipacsTcl1, ch1Info, 0);
						if (result != 0)
							log(0, "General info read failed! Bailing out.");
					}

					if (result == 0 && params.audTargetLogEnable)
					{
						// Start target specific log file writer.
						// The log file is named after the target's serial number


						audLogFilename = ch1Info.serialNo + ".txt";
								
						
						boolean bStat;
						logger.debug("OnlineServerWithHarddrive: " + params.OnlineServerWithHarddrive);
						if (params.UseAudLogging)
						{
							// The serial number comes from the target. It must be a bare name so
							// the log file stays inside the target-aud-logs directory.
							if (!isPlainFileName(audLogFilename))
							{
								log(0, "Target serial number is not usable as a log file name.");
								bStat = false;
							}
							else if (!params.OnlineServerWithHarddrive)
							{
								bStat = startAudLogging(new File(params.audFilesParentDir, "/" + "target-aud-logs"),
										audLogFilename, params.audTargetLogLevel);
							}
							else
							{
								bStat = startAudLogging(new File("/var/ipacs/", "target-aud-logs"), audLogFilename,
										params.audTargetLogLevel);
							}
						}
						else
						{
							// With UseAudLogging off, no log is started but the session continues
							// as if it had started.
							bStat = true;
						}

						if (bStat != true)
						{
							log(0, "Starting target specific AUD logging failed! Bailing out.");
							result = 1;
						}
					}

					if (result == 0)
					{

						// ch1Info carries the event type into the mode 2 read and into every later
						// qualification call.
						ch1Info.currentEventType = postProcessingEventType;
						
						result = readGeneralInfo(ipacsTcl1, ch1Info, 2);
						if (result != 0)
							log(0, "General info read failed! Bailing out.");
					}

					
					if(result == 0)
					{
						audState = AUD_STATE.PREPARE_SPECIAL_ACTION;
					}
					
					break;
				}
					
				case PREPARE_SPECIAL_ACTION:// Special Action qualification
					// The same rule applies to every optional step. A qualification result of 1
					// goes to ERROR and 0 runs the step. Any other value keeps the default set
					// here, so the step is skipped and the session goes on.
					audState = AUD_STATE.PREPARE_MAIN_FW_UPDATE;
					if (params.enableAudSpecialAction)
					{
						log(0, "Checking for Special Action...");
						int stat = qualificationHandler.targetQualification(4,
								ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for Special Action failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_SPECIAL_ACTION;

						if (audState == AUD_STATE.PREPARE_SPECIAL_ACTION)
						{
							result = processSpecialAction(ipacsTcl1, disableRestoreOnPing);

							if (result == 5 || result == 0)
							{
								audState = AUD_STATE.PREPARE_MAIN_FW_UPDATE;
							}
							else
								audState = AUD_STATE.ERROR;
						}
					}

					break;

				case PREPARE_MAIN_FW_UPDATE:
					audState = AUD_STATE.PREPARE_AUX_FW_UPDATE;
					if (params.enableAudFWUpdate)
					{
						log(0, "Checking for Main FW update...");
						int stat = qualificationHandler.targetQualification(0,
								ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for main FW failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_MAIN_FW_UPDATE;

						if (audState == AUD_STATE.PREPARE_MAIN_FW_UPDATE)
						{
							result = processMainFWUpdate(ipacsTcl1);

							// Here a result of 5 ends the session at DONE, so the steps after it
							// are skipped. For the other steps, 5 counts the same as 0.
							if (result == 5)
								audState = AUD_STATE.DONE;
							else if (result == 0)
								audState = AUD_STATE.PREPARE_AUX_FW_UPDATE;
							else
								audState = AUD_STATE.ERROR;
						}
					}
					break;

				case PREPARE_AUX_FW_UPDATE:
					// It is also possible for the target not to contain a Aux processor.
					
					audState = AUD_STATE.PREPARE_TELEPROG;
					if (params.enableAudAuxFWUpdate)
					{
						log(0, "Checking for Aux FW update...");
						int stat = qualificationHandler.targetQualification(1,
								ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for Aux FW failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_AUX_FW_UPDATE;

						if (audState == AUD_STATE.PREPARE_AUX_FW_UPDATE)
						{
							audState = AUD_STATE.PREPARE_TELEPROG;
							
							// Bit 4 of embeddedVoiceSessionFlags marks an Aux processor. Without
							// it the Aux update is skipped and the session goes to
							// PREPARE_TELEPROG.
							if ((ch1Info.embeddedVoiceSessionFlags & 4) > 0)
							{
								
								// Special handling of cellular update
								if((ch1Info.callType & 1) != 0 &&
										params.auxCellularUpdateAllowed)
								{
									auxFwUpdateIsCellular = true;
									
									log(0, "Note: Aux FW update will take place over the cellular interface.");
									
									// Set up special handling of native cellular update
									if((ch1Info.hwType != 2561) ||
											((ch1Info.hwType == 2561) &&
											((ch1Info.callType & 8) != 0)))
									{
										auxFwUpdateIsCellularNative = true;
									
										log(0, "Note: Aux FW update will take place over the native cellular interface.");
									}
								}
								
								// The call came in with callType bit 1 set, but the cellular
								// update is not allowed. The continue re-enters the loop with
								// PREPARE_TELEPROG, which was set above.
								if((ch1Info.callType & 1) != 0 &&
										!auxFwUpdateIsCellular)
								{
									log(0, "Target contains VoIP processor but " +
											"incoming call is via the cellular interface and " +
											"cellular update is disabled. Skipping Aux FW update.");
									
									continue;
								}

								// ERROR is preset. It is left only by a successful slave connect,
								// or by the native path, which skips the connect and checks Aux
								// power instead.
								audState = AUD_STATE.ERROR;
								
								// The native cellular flag is fixed when the link is built, so it
								// must be decided before this point.
								ipacsTcl2 = new IpacsTransmissionControlLayer(logger, "AutoUpdater[" + pos + "]: ", 1,
										0, ch1Info.auxChannel, pos, clientAdress, clientPort, txBuffer, socketNo,
										packetInterface, ipacsTcl1, auxFwUpdateIsCellularNative);
								
								// Only connect here when the update is not over native cellular.
								if(!auxFwUpdateIsCellularNative)
								{
									log(0, "Attempting to connect to Aux VoIP processor on channel: " + ch1Info.auxChannel);

									result = connectSlave(ipacsTcl2, clientAdress);
									if (result == 0)
										audState = AUD_STATE.PREPARE_AUX_FW_UPDATE_STEP2;
								}
								else
								{
									audState = AUD_STATE.CHK_DSP_POWER_STATUS;
								}
							}
							else
								log(0, "Target contains no VoIP processor. Skipping Aux FW update.");
						}
					}
					break;
					
				case CHK_DSP_POWER_STATUS:
					audState = AUD_STATE.ERROR;

					log(0, "Checking Aux processor power status...");
					// ipacsTcl is ipacsTcl1, so the power query and power-up commands go over the
					// channel 1 link.
					result = bootControl(ipacsTcl, 3, 0, bootStat);
					if (result == 0)
					{
						if (bootStat[0] == 0) // Off
						{
							log(0, "Aux processor was off. Powering up.");
							log(1, "Setting Aux processor boot mode to: Default boot mode.");
							result = bootControl(ipacsTcl, 5, 0,
									bootStat);
							// A result of 6 from the boot mode command is accepted, and the
							// power-on command is still sent.
							if (result == 0 || result == 6) // Ignore if not implemented
							{
								if (result == 6)
									log(0,
											"Boot mode command not implemented in target node. Using default boot mode.");
								result = bootControl(ipacsTcl, 4,
										1, bootStat);
							}
							if (result == 0)
							{
								// WAIT_FOR_DSP_POWER polls sTimer1Flag and treats its clearing as
								// the end of this 45 second wait.
								sTimer1Set(45);
								log(0, "Waiting 45 seconds for Aux processor power up...");
								audState = AUD_STATE.WAIT_FOR_DSP_POWER;
							}
						}
						else
						{
							log(0, "Aux processor already powered on. Continuing with qualification.");
							audState = AUD_STATE.PREPARE_AUX_FW_UPDATE_STEP2;
						}
					}
					break;
					
				case WAIT_FOR_DSP_POWER:
					// The power state is read only after the wait, so one failed query or a
					// processor that is still off goes to ERROR.
					if (!sTimer1Flag) // Timeout
					{
						log(0, "Checking Aux processor power status...");
						result = bootControl(ipacsTcl, 3, 0, bootStat);
						if (result != 0)
						{
							audState = AUD_STATE.ERROR;
							continue;
						}
						if (bootStat[0] == 0) // Off
						{
							log(0, "Aux processor power up failed. Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else
						{
							log(0, "Aux processor powered on. Continuing with qualification.");
							audState = AUD_STATE.PREPARE_AUX_FW_UPDATE_STEP2;
						}
					}
					else
						msDelay(100);// To avoid burning CPU
					break;
					
				case PREPARE_AUX_FW_UPDATE_STEP2:
					audState = AUD_STATE.PREPARE_TELEPROG;

					// A failed info read is not an error. The node is treated as legacy with
					// default types and version 0, and result is reset to 0.
					result = readGeneralInfo(ipacsTcl2, ch2Info, 1);
					if (result == 0)
					{
						ch2Info.legacyNode = false;
						
						// When ch1 hwType is 2561, a reported type of 4097 is replaced by 4098
						// before logging and qualification.
						if(ch1Info.hwType == 
							2561)
						{
							if(ch2Info.hwType == 4097 ||
									ch2Info.swType == 4097)
							{
								log(0, "Note: Target is Careline 4G with " + 
										"incorrect VoIP hardware/software types. Emulating the " + 
										"correct info.");

								ch2Info.hwType = 4098; 
								ch2Info.swType = 4098; 
							}
						}

						String str = "HW type: " + ch2Info.hwType;
						str = str + " SW type: " + ch2Info.swType;
						// The version is packed as major<<16 | minor<<8 | patch. For example, 523
						// = 0x00020B, which reads as 0.2.11.
						int tmp = (ch2Info.version >> 16) & 0xFF;
						str = str + " SW ver: " + tmp + ".";
						tmp = (ch2Info.version >> 8) & 0xFF;
						str = str + tmp + ".";
						tmp = ch2Info.version & 0xFF;
						str = str + tmp;
						log(0, "VoIP processor hardware and software info: " + str);
					}
					else
					{
						log(0, "Info request failed. SW is probably pre 0.1.15. Using default values.");
						ch2Info.legacyNode = true;
						ch2Info.hwType = 4097;
						ch2Info.swType = 4097;
						ch2Info.version = 0;
						result = 0;
					}
					// The aux info takes the serial number from the main target, since it has no
					// serial number of its own here.
					ch2Info.serialNo = ch1Info.serialNo;

					// Enforce ver 0.2.11 as minimum version for native cellular
					if (result == 0 && auxFwUpdateIsCellularNative && 
							ch2Info.version < 523)
					{
						log(0, "Target Aux version (" + 
							IpacsProtocolRoutines.verToString(ch2Info.version) + 
							") does not meet minimum version requirements for " + 
							"native cellular update (at least ver " + 
							IpacsProtocolRoutines.verToString(523) + 
							"). Skipping update.");
						// The state stays PREPARE_TELEPROG as set above, so the Aux update is
						// skipped and the session goes on.
						result = 1;
					}

					if (result == 0)
					{
						// Both links are passed, because ipacsTcl2 was built on top of ipacsTcl1.
						result = processAuxFWUpdate(ipacsTcl1, ipacsTcl2, params);
						if (result == 5 || result == 0)
						{
							audState = AUD_STATE.PREPARE_TELEPROG;
						}
						else
							audState = AUD_STATE.ERROR;
					}
					break;
				
				case PREPARE_TELEPROG:
					audState = AUD_STATE.PREPARE_LOG_TRANSFER;
					
					if (params.enableAudTeleprog)
					{
						log(0, "Checking for Teleprog...");
						int stat = qualificationHandler.targetQualification(2,
								ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for Teleprog failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_TELEPROG;

						if (audState == AUD_STATE.PREPARE_TELEPROG)
						{
							audState = AUD_STATE.PREPARE_LOG_TRANSFER;
						}
					}

					break;
					
				case PREPARE_LOG_TRANSFER:
					audState = AUD_STATE.PREPARE_RAM_AREA_READ;
					if (params.enableAudLogTransfer)
					{
						log(0, "Checking for Log Transfer...");
						int stat = qualificationHandler.targetQualification(3,
								ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for Log Transfer failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_LOG_TRANSFER;

						if (audState == AUD_STATE.PREPARE_LOG_TRANSFER)
						{
							result = processLogTransfer(ipacsTcl1);

							if (result == 5 || result == 0)
							{
								audState = AUD_STATE.PREPARE_RAM_AREA_READ;
							}
							else
								audState = AUD_STATE.ERROR;
						}
					}

					break;

				case PREPARE_RAM_AREA_READ:
					audState = AUD_STATE.PREPARE_REDIRECTION;
					if (params.enableAudRamAreaRead)
					{
						log(0, "Checking for Ram area read...");
						int stat = qualificationHandler.targetQualification(5,
								ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for Ram area read failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_RAM_AREA_READ;

						if (audState == AUD_STATE.PREPARE_RAM_AREA_READ)
						{
							result = processRamAreaRead(ipacsTcl1);

							if (result == 5 || result == 0)
							{
								audState = AUD_STATE.PREPARE_REDIRECTION;
							}
							else
								audState = AUD_STATE.ERROR;
						}
					}

					break;

				case PREPARE_REDIRECTION:
					audState = AUD_STATE.DONE;
					if (params.enableAudRedirection)
					{
						log(0, "Checking for Redirection...");
						int stat = qualificationHandler.targetQualification(
								6, ch1Info, qualInfo);
						if (stat == 1) // Failed
						{
							log(0, "Qualification for Redirection failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (stat == 0) // OK
							audState = AUD_STATE.PREPARE_REDIRECTION;

						if (audState == AUD_STATE.PREPARE_REDIRECTION)
						{
							result = processRedirection(ipacsTcl1);

							if (result == 5)
								audState = AUD_STATE.DONE;
							else if (result == 0)
								audState = AUD_STATE.DONE;
							else
								audState = AUD_STATE.ERROR;
						}
					}
					break;
				
				case ERROR:
					log(0, "processIpacsAudSession(): Operation failed! Error code: " + result);
					// The input file is closed on both exits from the loop.
					closeInputFile();
					sessionRunning = false;
					break;
					
				case DONE:
					closeInputFile();
					sessionRunning = false;
					break;
				}// End switch
			}// End while

		// Maps the last step result to the return value. 0 and 5 become 0, 4 is kept, and anything
		// else becomes 1.
		if (result != 0 && result != 5)
		{
			if (result != 4)
				result = 1;
			else
				result = 4;
		}
		else
			result = 0;

		return (result);
	}// EOF processIpacsAudSession()

	/**
	 * Rejects null, empty, '/', '\\', the platform separator, and any name that File.getName would
	 * shorten. For example "12345.txt" passes and "a/b.txt" does not.
	 */
	private static boolean isPlainFileName(String name)
	{
		return name != null && !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0 && name.equals(new File(name).getName());
	}

	private enum MFU_STATE
	{
		INIT, CHECK_AUD_STATUS, INITIATE_FW_UPDATE, RESUME_FW_UPDATE, START_FW_UPDATE, PROCESS_FW_UPDATE, INIT_TARGET_RESET, ABORT_AUD, ERROR, DONE
	};

}// EOF class IpacsAutoUpdater
