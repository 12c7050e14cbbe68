package se.dravavia.dm80.ipacs;
import static se.dravavia.dm80.ipacs.IpacsProtocolConstants.*;
import static se.dravavia.dm80.ipacs.IpacsProtocolRoutines.*;

import java.awt.event.ActionListener;
import se.dravavia.dm80.common.protocol.Protocol;

public class IpacsAutoUpdater implements ActionListener, Protocol {
    public TargetInfo ch1Info = new TargetInfo();
    public TargetInfo ch2Info = new TargetInfo();
    private QualInfo qualInfo = new QualInfo();
    /**
     * Index of this session in the ITW list, passed to every handleList call.
     */
    private int pos; //this Session's pos in itwList.
    private IpacsLogger log; //log instance.
    private IpacsITWHandler itwHandler;
    /**
     * Selects the reporting method written to byte 18 of the update record.
     */
    private int postProcessingEventType;

    private boolean sessionRunning; //session running flag.

    /**
     * When set, the resource promotion is skipped, the modem line speed is set, the sector pointer
     * is saved after every sector, and the default flash info may apply.
     */
    private boolean auxFwUpdateIsCellularNative = false; //Cellular native Aux FW update flag.
    /**
     * Compared with the reported Data Flash 2 size before writing starts.
     */
    private int auxFwFileSize;
    private boolean sTimer1Flag; //False once timer 1 has expired.

	/**
	 * States of processAuxFWUpdate. INIT always starts, and ERROR or DONE ends the loop.
	 */
	private enum AFU_STATE {
        INIT
        , CHECK_AUD_STATUS
        , INITIATE_FW_UPDATE
        , RESUME_FW_UPDATE
        , START_FW_UPDATE
        , PROCESS_FW_UPDATE
        , INIT_CSUM_CALC
        , CHK_CSUM_CALC
        , WRITE_DONE
        , INIT_UPDATE_REPORT
        , ABORT_AUD
        , ERROR
        , DONE
    }

    /**
     * Runs the Aux FW update as a state machine over two channels: ipacsTcl for the update record
     * and boot control, ipacsTcl2 for flash transfer and checksum. Returns 0 when no update is
     * done, 1 on error, 4 on connection loss, and 5 when the transfer finished and the report is
     * scheduled.
     */
    private int processAuxFWUpdate(IpacsTransmissionControlLayer ipacsTcl, IpacsTransmissionControlLayer ipacsTcl2, IpacsServerParameters params) {
        int result = 0;
        boolean done = false;
        // Mirror of the 80-byte record at EE offset 384. Byte 0 is the mode, 5..8 the config ID,
        // 14..17 the next sector pointer, 19 the update type, 20 the result code, 37..48 the types
        // and versions, and 50 the attempt counter.
        byte[] audData = new byte[80];
        // Shared scratch buffer for config info, checksum replies and single EE writes. Each use
        // overwrites the previous contents.
        byte[] data = new byte[16416];
        byte[] auxFwBuff = null; //Buffer holding the current sector of the Aux FW.
        byte[] auxFwBuff2 = null; //Buffer holding the current sector of the Aux FW.
        int fwUpdateAttemptCtr = 0;
        int fwUpdateAttemptCtrTarget = 0;
        int audErrorCode = 0;
        int maxCfgBytes32 = 0;
        int sectorEraseSize = 0;
        int sectorsForFirmware = 0;
        int actSect = 0;
        int sector = 0;
        int berCsum32 = 0;
        boolean auxFwReadDone = false;
        int auxLocalProfileIndex = 0;
        // Profile levels indexed by auxLocalProfileIndex. Demotion only moves the index downward.
        final int auxResProfileTable[] = {0, 3, 6};
        final int INITIAL_AUX_LOCAL_PROFILE_INDEX = 2;
        String str = "";

        int bootStat[] = new int[2];
        AFU_STATE afuState = AFU_STATE.INIT;
        // Each pass handles one state. Clearing sessionRunning ends the loop at the next pass, and
        // also ends the sector write loop.
        while (sessionRunning && !done) {
            switch (afuState) {
                case INIT:
                    // Starts the duration reported when the update report is initialized.
                    sDurationTimerSet(0);
                    afuState = AFU_STATE.DONE;
                    if (qualInfo.auxFwFound) {
                        afuState = AFU_STATE.CHECK_AUD_STATUS;
                    } else {
                        result = 0;
                        log(0, "No AUX firmware found for the target during qualification. Skipping update.");
                    }
                    break;
                case CHECK_AUD_STATUS:
                    log(2, "Checking AUD status...");
                    // ERROR is the fallback if the file or target checks below fail.
                    afuState = AFU_STATE.ERROR;
                    // Fresh attempt budget, which is also the ceiling applied to the counter read
                    // from the target.
                    fwUpdateAttemptCtr = 20;

                    //Read AUX firmware file.
                    result = handleAuxFwFile();

                    //Compare version between file and target.
                    if (result == 0) {
                        // Types must match the running Aux target exactly. The version check below
                        // runs only if they do.
                        if (qualInfo.hwTypeAux != ch2Info.hwType || qualInfo.swTypeAux != ch2Info.swType) {
                            log(0, "Error: HW or SW type differs between target and file suggested from qualification. Qualification has failed! Skipping update.");
                            log(0, "HW type from file: " + qualInfo.hwTypeAux + " HW type from target: " + ch2Info.hwType);
                            log(0, "SW type from file: " + qualInfo.swTypeAux + " SW type from target: " + ch2Info.swType);
                            log(0, "Version from file: " + verToString(qualInfo.versionAux) + " Version from target: " + verToString(ch2Info.version));
                            result = 1;
                        } else {
                            log(1, "HW type from file: " + qualInfo.hwTypeAux + " HW type from target: " + ch2Info.hwType);
                            log(1, "SW type from file: " + qualInfo.swTypeAux + " SW type from target: " + ch2Info.swType);
                            log(1, "Version from file: " + verToString(qualInfo.versionAux) + " Version from target: " + verToString(ch2Info.version));
                        }

                        if (result == 0 && qualInfo.versionAux < 519) {
                            log(0, "Error: Suggested file from qualification does not meet minimum version requirements (at least ver " + verToString(519) + "). Skipping update.");
                            log(0, "HW type from file: " + qualInfo.hwTypeAux + " SW type from file: " + qualInfo.swTypeAux);
                            log(0, "Version from file: " + verToString(qualInfo.versionAux));
                            result = 1;
                        }
                    }

                    //Read current AUD mode.
                    if (result == 0) {
                        //Read AUD status/mode from target.
                        result = targetReadMem(ipacsTcl, 1, 384, 80, audData);
                    }

                    //Handle AUD result.
                    if (result == 0) {
                        //Extract current AUD mode.
                        int audMode = btoi(audData[0]);
                        log(2, "Current Auto updater mode: " + audMode);

                        //Extract update type.
                        int updateType = btoi(audData[19]);
                        log(2, "Current Update type code: " + updateType);

                        //Extract current AUD result code.
                        int resultCode = btoi(audData[20]);
                        log(2, "Current Auto updater result code: " + resultCode);

                        //Extract write attempt counter.
                        fwUpdateAttemptCtrTarget = btoi(audData[50]);
                        // The clamp keeps a corrupt byte from granting more than the fresh budget
                        // of 20 attempts.
                        if (fwUpdateAttemptCtrTarget > 20) {
                            fwUpdateAttemptCtrTarget = 20; //For safety.
                        }

                        //Check if there is already an ongoing AUD operation in the target.
                        if (audMode == 4) {
                            if (updateType == 2) {
                                //Ongoing AUD Aux FW update detected. Resume if we havn't exceeded max number of attempts.
                                fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
                                // The target counter already counts this attempt, so a stored
                                // value of 1 leaves 0 and aborts. A stored 0 also aborts.
                                if (fwUpdateAttemptCtr > 0) {
                                    fwUpdateAttemptCtr--; //Decrease counter for this attempt.
                                }
                                if (fwUpdateAttemptCtr <= 0) {
                                    log(0, "Detected ongoing AUD Aux FW update session but no more attempts left for updating to version: " + verToString(qualInfo.versionAux) + ". Aborting AUD session.");
                                    audErrorCode = 42;
                                    afuState = AFU_STATE.ABORT_AUD; //Abort current AUD session.
                                } else {
                                    log(0, "Detected ongoing AUD Aux FW update session, resuming operation. Attempt counter: " + fwUpdateAttemptCtr);
                                    afuState = AFU_STATE.RESUME_FW_UPDATE;
                                }
                            } else {
                                if (params.enableAudFWUpdate) {
                                    log(0, "Detected ongoing main FW update operation, skipping Aux FW update.");
                                    afuState = AFU_STATE.DONE; //Normal situation - don't do any more checks.
                                } else {
                                    log(0, "Detected ongoing main FW update in target, but main FW update is currently not enabled. Taking over update session.");
                                    // Staying in CHECK_AUD_STATUS sends this through the mode
                                    // decision below, which normally leads to INITIATE_FW_UPDATE
                                    // and overwrites the main update's block.
                                    afuState = AFU_STATE.CHECK_AUD_STATUS;
                                }
                            }
                        } else if (audMode == 6 || audMode == 7) {
                            log(0, "Detected ongoing internal AUD operation: " + audMode + " in target, skipping update.");
                            afuState = AFU_STATE.DONE;
                        } else if (audMode == 0 || audMode == 8) {
                            //IDLE phase detected, possibly with previous AUD result.
                            //Check if update was successful on the latest AUD attempt.
                            afuState = AFU_STATE.CHECK_AUD_STATUS;
                            int actVer = btoiBuff(audData, 41, 3);
                            int previousVer = btoiBuff(audData, 46, 3);
                            if (updateType == 2) {
                                //Aux version check...
                                if (actVer == qualInfo.versionAux) {
                                    //Same version as this attempt. Check result code.
                                    if (resultCode == 1 && ch2Info.version == actVer) {
                                        log(0, "Update to version: " + verToString(actVer) + " from version: " + verToString(previousVer) + " carried out successfully.");

                                        str = createDeviceInfoStr();
                                        int stat = itwHandler.handleList(pos, 2, 2, ch1Info.serialNo, str);
                                        // Per the log text, 3 means the device was not on the ITW
                                        // list, so the result is not logged again as a new
                                        // outcome.
                                        if (stat == 3) {
                                            log(0, "Note - Device was not on the ITW list. Result code is probably from an earlier update.");
                                        } else {
                                            audLog(ch1Info.serialNo, "AUD_AUX_FW_OK", 2, resultCode, str, verToString(previousVer), "Aux FW update from version: " + verToString(previousVer) + " to version: " + verToString(actVer) + " carried out successfully.");
                                            if (stat != 0) {
                                                log(0, "Error - could not remove the device from the ITW list.");
                                            }
                                        }

                                    } else {
                                        //Update failed for this attempt. Check attempts left.
                                        fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
                                        if (fwUpdateAttemptCtr > 0) {
                                            fwUpdateAttemptCtr--; //Decrease counter for this attempt.
                                        }
                                        if (ch2Info.version != actVer) {
                                            resultCode = 90; //Version does not match suggested version, even if the target reports a result code of "success".
                                        }
                                        log(0, "Update from version: " + verToString(previousVer) + " to version: " + verToString(actVer) + " failed. Error code: " + resultCode);
                                        if (fwUpdateAttemptCtr > 0) {
                                            log(0, "Restarting Aux FW update. Attempt counter: " + fwUpdateAttemptCtr);
                                            // Setting INITIATE_FW_UPDATE here skips the update
                                            // mode decision below, so a retry after a failed
                                            // attempt starts regardless of mode.
                                            afuState = AFU_STATE.INITIATE_FW_UPDATE;
                                        }
                                        if (fwUpdateAttemptCtr <= 0) {
                                            str = createDeviceInfoStr();
                                            int stat = itwHandler.handleList(pos, 2, 2, ch1Info.serialNo, str);
                                            if (stat == 3) {
                                                log(0, "Note - Device was not on the ITW list. Result code is probably from an earlier update.");
                                            } else {
                                                audLog(ch1Info.serialNo, "AUD_AUX_FW_ERROR", 2, resultCode, str, verToString(previousVer), "Aux FW update to version: " + verToString(actVer) + " from version: " + verToString(previousVer) + " failed. No more attempts. Error code last attempt: " + resultCode);
                                                if (stat != 0) {
                                                    log(0, "Error - could not remove the device from the ITW list.");
                                                }
                                            }
                                            if (qualInfo.auxFwUpdateMode == 4) {
                                                log(0, "No more attempts left for updating to version: " + verToString(qualInfo.versionAux));
                                                log(0, "However Forced update mode is selected. Initializing new AUD session.");
                                                fwUpdateAttemptCtr = 20;
                                                // Forced mode restarts with a fresh budget of 20
                                                // attempts. The ITW entry was just removed and is
                                                // added again in INITIATE_FW_UPDATE.
                                                afuState = AFU_STATE.INITIATE_FW_UPDATE;
                                            } else {
                                                log(0, "No more attempts left for updating to version: " + verToString(qualInfo.versionAux) + ". Bailing out.");
                                                afuState = AFU_STATE.DONE;
                                            }
                                        }
                                    }
                                } else {
                                    //AUD result from some other version. Skip further processing.
                                    log(0, "Info: found older update status info: " + resultCode + " from when update was made to version: " + verToString(actVer));
                                }
                            }
                        } else {
                            // Any other mode is treated like idle without a previous result.
                            afuState = AFU_STATE.CHECK_AUD_STATUS;
                        }
                    }

                    // Reaching here still in CHECK_AUD_STATUS or RESUME_FW_UPDATE means "decide by
                    // update mode". Any other state set above, such as INITIATE_FW_UPDATE, DONE or
                    // ABORT_AUD, bypasses this mode check.
                    if (afuState == AFU_STATE.CHECK_AUD_STATUS || afuState == AFU_STATE.RESUME_FW_UPDATE) {
                        //Update something? Use this state to determine what action to take.
                        AFU_STATE afuAction = AFU_STATE.INITIATE_FW_UPDATE;
                        if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
                            afuAction = AFU_STATE.RESUME_FW_UPDATE;
                        }

                        //Check what action the qualification procedure suggests.
                        afuState = AFU_STATE.DONE;
                        if (qualInfo.auxFwUpdateMode == 1) {
                            log(0, "Update mode: Always. Firmware version for update: " + verToString(qualInfo.versionAux) + " Firmware version in target: " + verToString(ch2Info.version));
                            //Write Aux FW anyway.
                            afuState = afuAction;
                        } else if (qualInfo.auxFwUpdateMode == 4) {
                            log(0, "Update mode: Forced. Firmware version for update: " + verToString(qualInfo.versionAux) + " Firmware version in target: " + verToString(ch2Info.version));
                            //Write Aux FW anyway.
                            afuState = afuAction;
                        } else if (qualInfo.auxFwUpdateMode == 2) {
                            //Suggested by qualification - difference between target and file is upgrade. Write Aux FW.
                            if (ch2Info.version < qualInfo.versionAux) {
                                log(0, "Update mode: Upgrade. Newer firmware (" + verToString(qualInfo.versionAux) + ") than current (" + verToString(ch2Info.version) + ") found. Starting update.");
                                afuState = afuAction;
                            } else {
                                log(0, "Update mode: Upgrade. Current target firmware (" + verToString(ch2Info.version) + ") is newer or same as the suggested (" + verToString(qualInfo.versionAux) + "). Skipping update.");
                            }
                        } else if (qualInfo.auxFwUpdateMode == 3) {
                            //Suggested by qualification - difference betwen target and file is downgrade. Write Aux FW.
                            if (ch2Info.version > qualInfo.versionAux) {
                                log(0, "Update mode: Downgrade. Older firmware (" + verToString(qualInfo.versionAux) + ") than current (" + verToString(ch2Info.version) + ") foumd. Starting update.");
                                afuState = afuAction;
                            } else {
                                log(0, "Update mode: Downgrade. Current target firmware (" + verToString(ch2Info.version) + ") is older or same as the suggested (" + verToString(qualInfo.versionAux) + "). Skipping update.");
                            }
                        } else if (qualInfo.auxFwUpdateMode == 0) {
                            //No update mode specified. If this is a resume session, allow updating.
                            if (afuAction == AFU_STATE.RESUME_FW_UPDATE) {
                                log(0, "Update mode: None. But detected ongoing Aux FW update session for the target. Resuming current update.");
                                afuState = afuAction;
                            } else {
                                log(0, "Update mode: None and no ongoing Aux FW update session for the target. No Aux FW update will be carried out.");
                            }
                        } else {
                            log(0, "Error: No update action defined by qualification. Bailing out.");
                            afuState = AFU_STATE.ERROR;
                        }
                    }
                    break;
                case INITIATE_FW_UPDATE:
                    log(2, "Initializing for Aux FW update...");
                    afuState = AFU_STATE.ERROR;

                    //Add current entry to the ITW list of devices entering AUD.
                    str = createDeviceInfoStr();
                    // The device is added to the ITW list before anything is written to the
                    // target. Per the log text, status 2 means the list is full.
                    int stat = itwHandler.handleList(pos, 1, 2, ch1Info.serialNo, str);

                    if (stat != 0) {
                        result = 1;
                        if (stat == 2) {
                            log(0, "ITW list is full! Skipping update.");
                        } else {
                            log(0, "Error - could not add the device to the ITW list. Skipping update.");
                        }
                    }

                    if (result == 0) {
                        //Clear data.
                        for (int i = 0; i < 80; i++) {
                            audData[i] = 0x00;
                        }
                        //Mode.
                        audData[0] = 0x00; //IDLE
                        audData[1] = 0x00;
                        audData[2] = 0x00;
                        audData[3] = 0x00;

                        audData[4] = 0x00;

                        //Cfg Id
                        audData[5] = (byte) 0x01;
                        audData[6] = (byte) 0x11;
                        audData[7] = (byte) 0x30;
                        audData[8] = (byte) 0x77;

                        audData[9] = 0x00;
                        audData[10] = 0x00;
                        audData[11] = 0x00;
                        audData[12] = 0x00;

                        audData[13] = 0x00;
                        audData[14] = 0x00;
                        audData[15] = 0x00;
                        audData[16] = 0x00;

                        audData[17] = 0;

                        //Reporting method selection.
                        if (postProcessingEventType == ALARMTYPE_VALUES[14]) {
                            log(2, "Setting reporting mode to report via Periodic Test Alarm.");
                            audData[18] = 0x02;
                        } else {
                            log(2, "Setting reporting mode to report via Online Poll.");
                            audData[18] = 0x01;
                        }
                        //end reporting method selection.

                        //Update type code.
                        audData[19] = (byte) 2;

                        //Result code.
                        audData[20] = 0x00;

                        for (int i = 0; i < 16; i++) {
                            audData[21 + i] = 0x00;
                        }

                        //Config HW Aux type.
                        itobBuff(audData, 37, qualInfo.hwTypeAux, 2);

                        //Config SW Aux type.
                        itobBuff(audData, 39, qualInfo.swTypeAux, 2);

                        //Config version Aux.
                        itobBuff(audData, 41, qualInfo.versionAux, 3);

                        //Target SW Aux type.
                        itobBuff(audData, 44, ch2Info.swType, 2);

                        //Previous version Aux.
                        itobBuff(audData, 46, ch2Info.version, 3);

                        audData[49] = 0;

                        //Write attempt counter.
                        audData[50] = (byte) fwUpdateAttemptCtr;

                        // The whole block is written with mode byte 0 (IDLE) first. Mode 4 goes in
                        // a separate one-byte write only after that succeeds, so the record is
                        // complete before the target sees the update mode.
                        result = targetWriteEE(ipacsTcl, 384, 80, audData, 0);

                        if (result == 0) {
                            //Set AUD loader mode.
                            audData[0] = (byte) 4;
                            result = targetWriteEE(ipacsTcl, 384, 1, audData, 0);
                        }

                        if (result == 0) {
                            log(0, "Starting Aux FW update to version: " + verToString(qualInfo.versionAux) + " for target: " + ch2Info.serialNo + " HW type: " + ch2Info.hwType + " SW type: " + ch2Info.swType + " Current version: " + verToString(ch2Info.version));
                            str = createDeviceInfoStr();
                            audLog(ch1Info.serialNo, "AUD_AUX_FW_START", 2, 0, str, verToString(qualInfo.versionAux), "Starting Aux FW update from version: " + verToString(ch2Info.version) + " to version: " + verToString(qualInfo.versionAux));
                            afuState = AFU_STATE.START_FW_UPDATE;
                        }
                    }

                    break;
                case RESUME_FW_UPDATE:
                    log(2, "Resuming Aux FW update...");
                    // audData still holds the block read in CHECK_AUD_STATUS, the only state that
                    // leads here.
                    int audMode = btoi(audData[0]);
                    int actVer = btoiBuff(audData, 41, 3);
                    btoiBuff(audData, 46, 3);
                    //Check mode.
                    if (audMode != 4) {
                        log(0, "Error: Detected invalid mode: " + audMode + " when resuming update to version: " + verToString(actVer) + ". Skipping resume and starting over.");
                        afuState = AFU_STATE.INITIATE_FW_UPDATE;
                    }
                    //Check configuration ID.
                    if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
                        // These four bytes must equal the config ID written in INITIATE_FW_UPDATE.
                        // ABORT_AUD zeroes them, so an aborted session can never be resumed.
                        if (btoi(audData[5]) != 0x01 || btoi(audData[6]) != 0x11 || btoi(audData[7]) != 0x30 || btoi(audData[8]) != 0x77) {
                            log(0, "Error: Invalid CFG ID: " + "0x" + bytesToHex(audData, 5, 4) + " detected when resuming update to version: " + verToString(actVer) + ". Skipping resume and starting over.");
                            afuState = AFU_STATE.INITIATE_FW_UPDATE;
                        }
                    }
                    //Check HW and SW type and version.
                    if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
                        int actHwType = btoiBuff(audData, 37, 2);
                        int actSwType = btoiBuff(audData, 39, 2);
                        actVer = btoiBuff(audData, 41, 3);
                        if (actHwType != qualInfo.hwTypeAux || actSwType != qualInfo.swTypeAux || actVer != qualInfo.versionAux) {
                            log(0, "HW type, SW type or version differs between previously downloaded to target and file suggested from qualification. Skipping resume and starting over.");
                            log(0, "HW type from file: " + qualInfo.hwTypeAux + " HW type from target: " + actHwType);
                            log(0, "SW type from file: " + qualInfo.swTypeAux + " SW type from target: " + actSwType);
                            log(0, "Version from file: " + verToString(qualInfo.versionAux) + " Version from target: " + verToString(actVer));
                            afuState = AFU_STATE.INITIATE_FW_UPDATE;
                        }
                        // The block must match both the file and the running target. Either
                        // mismatch discards the partial transfer and starts over.
                        if (actHwType != ch2Info.hwType || actSwType != ch2Info.swType) {
                            log(0, "Target HW type or SW type does not match what was previously downloaded to target. Skipping resume and starting over.");
                            log(0, "Target HW type: " + ch2Info.hwType + " HW type in code previously downloaded: " + actHwType);
                            log(0, "Target SW type: " + ch2Info.swType + " SW type in code previously downloaded: " + actSwType);
                            log(0, "Target version: " + verToString(ch2Info.version) + " Version of code previously downloaded: " + verToString(actVer));
                            afuState = AFU_STATE.INITIATE_FW_UPDATE;
                        }
                    }
                    //Update the AUD attempt counter.
                    if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
                        log(0, "Resume AUD: Storing attempt counter: " + fwUpdateAttemptCtr);
                        data[0] = (byte) fwUpdateAttemptCtr;
                        // EE offset 434 is 384 + 50, so the already-decremented counter is stored
                        // before any writing starts.
                        result = targetWriteEE(ipacsTcl, 434, 1, data, 0);
                        if (result != 0) {
                            afuState = AFU_STATE.ERROR;
                        } else {
                            afuState = AFU_STATE.START_FW_UPDATE;
                        }
                    }

                    break;
                case START_FW_UPDATE:
                    log(2, "Starting main FW update session...");
                    // Default code for failures in this state. Chip type failures use 68 instead.
                    audErrorCode = 70;

                    //Promote resource profile level.
                    if (!auxFwUpdateIsCellularNative) {
                        // Cellular native updates skip the promotion and go straight to the local
                        // profile setting.
                        result = resourceLevelPromote(ipacsTcl2, 6);
                        if (result != 0) {
                            //Abort session.
                            audErrorCode = 70;
                            afuState = AFU_STATE.ABORT_AUD;
                        }
                    }

                    //Set local resource profile level.
                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        // Starts at index 2 of {0, 3, 6}, which is profile 6. A negative return
                        // means the level could not be set.
                        auxLocalProfileIndex = localResourceLevelDemote(ipacsTcl2, auxResProfileTable, INITIAL_AUX_LOCAL_PROFILE_INDEX);
                        if (auxLocalProfileIndex >= 0) {
                            log(1, "Initial resource profile level: " + auxResProfileTable[auxLocalProfileIndex] + " Data size: " + IPACS_MAX_DATA_RW_SIZE[auxResProfileTable[auxLocalProfileIndex]]);
                        } else {
                            log(0, "Failed to set local resource profile level. Aborting AUD session.");
                            audErrorCode = 70;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        }
                    }

                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        // The transfer channel ipacsTcl2 is logged on at level 6 here. The control
                        // channel ipacsTcl is logged on separately at level 7 below.
                        result = authLogon(ipacsTcl2, AUTH_LOGON_PASS[6], 6);
                        if (result != 0) {
                            audErrorCode = 70;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        }
                    }
                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        result = readConfigInfo(ipacsTcl2, 4, data);
                        if (result != 0) {
                            audErrorCode = 70;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        }
                    }

                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        //Read reported config memory size.
                        int targetChipType = btoi(data[0]);
                        log(1, "Data Flash 2 chip type reported by target: " + targetChipType);
                        maxCfgBytes32 = btoiBuff(data, 1, 4);
                        log(1, "Data Flash2 memory size reported by target: 0x" + intToHex(maxCfgBytes32, 4));

                        // Older versions of this hardware type report wrong Data Flash 2 info, so
                        // fixed values replace them. 67108864 is 0x4000000 bytes, which is 64 MiB.
                        if (auxFwUpdateIsCellularNative && ch2Info.hwType == 4098 && ch2Info.version < 1298) {
                            //Older Aux versions report incorrect Data Flash 2 info - use default values.
                            log(0, "Note: Target Aux version (" + verToString(ch2Info.version) + ") reports incorrect info for Data Flash 2. Using default values.");
                            targetChipType = 68;
                            maxCfgBytes32 = 67108864;
                            log(0, "Data Flash 2 default chip type: " + targetChipType);
                            log(0, "Data Flash2 default memory size: 0x" + intToHex(maxCfgBytes32, 4));
                        }

                        // Column 2 of the matching targetWriteInfo row is the erase size. A chip
                        // type not found in the table aborts with code 68.
                        int tmp = scanInfoTable(targetWriteInfo, targetChipType);
                        if (tmp >= 0) {
                            sectorEraseSize = targetWriteInfo[tmp][2];
                            log(1, "Sector erase size for Data Flash2 device in target: " + sectorEraseSize);
                        } else {
                            //Unable to handle error.
                            log(0, "Unsupported Data Flash 2 chip type: " + targetChipType + ". Aborting AUD session.");
                            audErrorCode = 68;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        }
                    }

                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        if (sectorEraseSize == 0) {
                            log(0, "Error: Sector erase size has been calculated to 0. Aborting AUD session.");
                            audErrorCode = 70;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        } else {
                            // Integer division drops any remainder. For example, 67108864 / 65536
                            // = 1024 sectors. A partial last sector is never written, because
                            // writing aborts with code 62 when a sector would run past the end of
                            // memory.
                            sectorsForFirmware = maxCfgBytes32 / sectorEraseSize;
                            log(0, "Sectors for firmware calculated for the target: " + sectorsForFirmware);
                        }
                    }

                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        //Check file size against device memory size.
                        if (ch2Info.hwType == 4097) {
                            //VoIP firmware - check against reported VoIP DataFlash2 memory area size.
                            if (auxFwFileSize != maxCfgBytes32) {
                                log(0, "Error: Aux FW file size: " + auxFwFileSize + " does not match VoIP DataFlash2 memory size: " + maxCfgBytes32 + ". Aborting AUD session.");
                                audErrorCode = 70;
                                afuState = AFU_STATE.ABORT_AUD; //Abort session.
                            }
                        } else {
                        //Other firmware - file must fit in the reported memory area.
                            if (auxFwFileSize > maxCfgBytes32) {
                                log(0, "Error: Aux FW file size: " + auxFwFileSize + " exceeds VoIP DataFlash2 memory size: " + maxCfgBytes32 + ". Aborting AUD session.");
                                audErrorCode = 70;
                                afuState = AFU_STATE.ABORT_AUD; //Abort session.
                            }
                        }
                    }

                    //Authorize logon.
                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        result = authLogon(ipacsTcl, AUTH_LOGON_PASS[7], 7);
                        if (result != 0) {
                            //Abort session.
                            audErrorCode = 70;
                            afuState = AFU_STATE.ABORT_AUD; //Abort for further processing.
                        } else {
                            //Check boot area.
                            log(1, "Checking current boot area status.");
                            // Per the log text, the first call reads boot area status and the
                            // second disables hardware write protection. WRITE_DONE enables
                            // protection again before the boot swap.
                            result = bootControl(ipacsTcl, 0, 0, bootStat);
                            if (result != 0) {
                                audErrorCode = 70;
                                afuState = AFU_STATE.ABORT_AUD;
                            } else {
                                log(0, "Disabling hardware write protection for VoIP FLASH.");
                                result = bootControl(ipacsTcl, 2, 30, bootStat);
                                if (result != 0) {
                                    audErrorCode = 70;
                                    afuState = AFU_STATE.ABORT_AUD;
                                }
                            }
                        }
                    }


                    //Set GSM modem serial line speed. Targets lacking the command reject it.
                    if (afuState == AFU_STATE.START_FW_UPDATE && auxFwUpdateIsCellularNative) {
                        // Status 6 is treated as the target rejecting the command, and the default
                        // speed is kept. Any other failure aborts.
                        result = targetSessionControl(ipacsTcl, 53, 3);
                        if (result != 0) {
                            if (result != 6) {
                                //Unexpected error.
                                log(0, "Error during GSM modem serial line speed setting. Aborting AUD session.");
                                audErrorCode = 70;
                                afuState = AFU_STATE.ABORT_AUD;
                            } else {
                                //Rejected - use default speed.
                                log(0, "Target does not support GSM modem serial line speed command. Using default speed.");
                            }
                        } else {
                            //Successfully set line speed.
                            log(2, "Successfully set target GSM modem serial line speed setting to: " + 3);
                        }
                    }

                    if (afuState == AFU_STATE.START_FW_UPDATE) {
                        //Restart check.
                        //Get next sector to send.
                        actSect = btoiBuff(audData, 14, 4);
                        log(1, "Reading next sector pointer: " + actSect);
                        // Sector-sized buffers, allocated only now that the erase size is known.
                        auxFwBuff = new byte[sectorEraseSize];
                        auxFwBuff2 = new byte[sectorEraseSize];
                        berCsum32 = 0;
                        // Sector restarts at 0 even on a resume, because the checksum must cover
                        // the whole memory; sectors below actSect are read and summed again but
                        // not re-sent.
                        sector = 0; //Start from beginning.
                        auxFwReadDone = false;
                        afuState = AFU_STATE.PROCESS_FW_UPDATE;
                    }

                    break;
                case PROCESS_FW_UPDATE:
                    {
                        //Actual target write start address.
                        int targetAddress32 = sector * sectorEraseSize;

                        // Completion is measured against the reported memory size, not the file
                        // size, so a shorter file is written out to the end of memory as
                        // 0xFF-padded sectors.
                        if (targetAddress32 >= maxCfgBytes32) {
                            //All sectors sent. Aux FW update done!
                            log(0, "Firmware transfer completed.");
                            afuState = AFU_STATE.INIT_CSUM_CALC;
                        } else {
                            //Final double check of target address validity before writing.
                            if (targetAddress32 + sectorEraseSize > maxCfgBytes32) {
                                //Error: Target memory overflow.
                                log(0, "Error: Attempt writing outside valid address space. Sector: " + sector + " sectorEraseSize: " + sectorEraseSize + " maxCfgBytes32: " + maxCfgBytes32 + "  Aborting AUD session.");
                                audErrorCode = 62;
                                afuState = AFU_STATE.ABORT_AUD; //Abort File for further processing.
                            } else {
                                //Target address is valid. Calculate CSUM.
                                if (!auxFwReadDone) {
                                    //Fill buffer with FF (erased FLASH value) and read to buffer.
                                    for (int i = 0; i < sectorEraseSize; i++) {
                                        // Bytes past the end of the file stay 0xFF, the erased
                                        // flash value, so the padding written and summed matches
                                        // what an erased sector holds.
                                        auxFwBuff[i] = (byte) 0xff;
                                    }
                                    readAuxFwFile(auxFwBuff, 0, sectorEraseSize);
                                }

                                if (afuState == AFU_STATE.PROCESS_FW_UPDATE) {
                                    //No error - continue. Calculate Berkeley CSUM.
                                    for (int i = 0; i < sectorEraseSize; i++) {
                                        // The checksum is an unsigned byte sum over every sector,
                                        // including the 0xFF padding, and wraps modulo 2^32 the
                                        // way the target's 32-bit value does. One full 65536-byte
                                        // sector of 0xFF adds 65536 * 255 = 16711680.
                                        berCsum32 += btoi(auxFwBuff[i]);
                                    }

                                    //Check if this sector have been previously uploaded to target.
                                    if (sector < actSect) {
                                        //Already sent.
                                        sector++;
                                    } else {
                                        //Not yet sent - start uploading
                                        log(0, "Aux FW update: programming sector: " + sector);

                                        //Write this sector to target.
                                        int address32 = targetAddress32;

                                        while ((address32 < (targetAddress32 + sectorEraseSize)) && afuState == AFU_STATE.PROCESS_FW_UPDATE && sessionRunning) {
                                            int wrFlags1, wrFlags2;
                                            if (auxFwReadDone) {
                                                //Nothing to write.
                                                wrFlags1 = 0;
                                            } else {
                                                //Write.
                                                wrFlags1 = 5;
                                            }

                                            wrFlags2 = 0x00;

                                            //Default initial value - largest allowed size. Changed below handling failed writes (resource profile level changes).
                                            int writeSize = ipacsTcl2.getMaxDataRWsize();
                                            log(2, "Initial writeSize for current resource profile: " + writeSize);

                                            //Check if writeSize is outside of sector.
                                            if (writeSize > sectorEraseSize) {
                                                writeSize = sectorEraseSize;
                                                log(1, "Attempt writing more than requested. Limiting writeSize to: " + writeSize);
                                            }

                                            //Check unprotect sector.
                                            if (address32 == (actSect * sectorEraseSize)) {
                                                //First write of this session - unprotect.
                                                log(0, "Disabling write protection at sector: " + sector + ", address: " + address32);
                                                wrFlags2 |= 0x08; //Unprotect
                                            }
                                            //Check protect sector.
                                            if (address32 + writeSize >= maxCfgBytes32) {
                                                //Last write - protect.
                                                log(0, "Enabling write protection at sector: " + sector + ", address: " + address32 + " writeSize: " + writeSize);
                                                wrFlags2 |= 0x10; //Protect
                                            }

                                            if (sectorEraseSize > 0) {
                                                //Check sector address.
                                                if (address32 % sectorEraseSize == 0) {
                                                    //Erase current sector.
                                                    log(1, "Erasing at sector: " + sector + ", address: " + address32);
                                                    wrFlags2 |= 0x03;
                                                }
                                            } else {
                                                log(0, "Error: No sector erase size supplied for associated config memory device. Aborting AUD session.");
                                                audErrorCode = 62;
                                                afuState = AFU_STATE.ABORT_AUD; //Abort session.
                                            }

                                            if (afuState == AFU_STATE.PROCESS_FW_UPDATE) {
                                                if (wrFlags1 > 0 || wrFlags2 > 0) {
                                                    //Write.
                                                    log(2, "Writing at address: " + address32 + " writeSize: " + writeSize + " Offset: " + (address32 - targetAddress32) + " wrFlags1: " + wrFlags1 + " wrFlags2: " + wrFlags2);
                                                    // The offset into auxFwBuff is the chunk's distance
                                                    // from the sector start, and the data is verified
                                                    // after writing.
                                                    result = targetWriteMemBlock(ipacsTcl2, 4, wrFlags1, wrFlags2, address32, writeSize, auxFwBuff, address32 - targetAddress32, true /*Do verify the written data */, 3);
                                                } else {
                                                    //Nothing to write, no erase or protect/unprotect.
                                                    log(4, "Nothing to write and no erase/protect/unprotect command at address: " + address32 + ". Skipping write.");
                                                    result = 0; //Shortcut.
                                                }

                                                if (result == 0) {
                                                    //Writing done.

                                                    //Update address pointer.
                                                    address32 += writeSize;
                                                    if (address32 >= targetAddress32 + sectorEraseSize) {
                                                        //Sector done.
                                                        sector++;

                                                        //Save the next sector pointer every 4th sector, at the last sector, and on every sector for cellular native updates.
                                                        if ( (sector % 4 == 0) ||  sector >= sectorsForFirmware || auxFwUpdateIsCellularNative) {
                                                            log(0, "Aux FW update: saving next sector pointer: " + sector);
                                                            itobBuff(data, 0, sector, 4);
                                                            // EE offset 398 is 384 + 14, so this is the next
                                                            // sector pointer at audData[14..17]. START_FW_UPDATE
                                                            // reads it back as actSect.
                                                            result = targetWriteEE(ipacsTcl, 398, 4, data, 0);

                                                            // On connection loss the code goes to ERROR
                                                            // directly, since the abort writes could not reach
                                                            // the target.
                                                            if (result == 4) {
                                                                //Connection lost.
                                                                log(0, "Connection lost when storing next sector pointer. Bailing out.");
                                                                audErrorCode = 62;
                                                                afuState = AFU_STATE.ERROR; //Abort AUD session.
                                                            } else if (result != 0) {
                                                                //Update of Aux FW area failed!
                                                                log(0, "Error when storing next sector pointer. Aborting AUD session.");
                                                                audErrorCode = 62;
                                                                afuState = AFU_STATE.ABORT_AUD; //Abort session.
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    //Handle error.
                                                    if (result ==  4) {
                                                        //Connection lost.
                                                        if (auxLocalProfileIndex > 0) {
                                                            //Decrease resource level and retry.
                                                            auxLocalProfileIndex--;
                                                            auxLocalProfileIndex = localResourceLevelDemote(ipacsTcl2, auxResProfileTable, auxLocalProfileIndex);
                                                            if (auxLocalProfileIndex >= 0) {
                                                                log(0, "Switching resource profile level to: " + auxResProfileTable[auxLocalProfileIndex] + " Data size: " + IPACS_MAX_DATA_RW_SIZE[auxResProfileTable[auxLocalProfileIndex]]);
                                                            } else {
                                                                log(0, "Failed to set local resource profile level. Aborting AUD session.");
                                                                audErrorCode = 70;
                                                                afuState = AFU_STATE.ABORT_AUD; //Abort session.
                                                            }
                                                        } else {
                                                            log(0, "Connection to target lost. Bailing out.");
                                                            audErrorCode = 62;
                                                            afuState = AFU_STATE.ERROR;
                                                        }
                                                    } else {
                                                        log(0, "Error when writing at sector: " + sector + ", base address: " + address32 + ". Aborting AUD session.");
                                                        audErrorCode = 62;
                                                        afuState = AFU_STATE.ABORT_AUD; //Abort session.
                                                    }
                                                }
                                            }
                                        }

                                        // A stop during a sector write records code 62 through
                                        // ABORT_AUD.
                                        if (!sessionRunning) {
                                            //Session interrupted during sector write.
                                            log(0, "Error: Session interrupted when writing at sector: " + sector + ". Aborting AUD session.");
                                            audErrorCode = 62;
                                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
            case INIT_CSUM_CALC:
                log(0, "Initializing for target CSUM calculation...");
                // Passing true starts the calculation on the target and false polls it. When
                // polling, data[0] is the status and data[1..4] the target checksum.
                result = targetCsumCalc(ipacsTcl2, 0, maxCfgBytes32, data, true);
                if (result == 0) {
                    //Start 15 seconds timer.
                    sTimer1Set(15); //15 seconds.
                    afuState = AFU_STATE.CHK_CSUM_CALC;
                } else {
                    log(0, "Error: Initializing target CSUM calculation failed. Status code:" + result + " Aborting AUD session.");
                    audErrorCode = 72;
                    afuState = AFU_STATE.ABORT_AUD; //Abort session.
                }
                break;
            case CHK_CSUM_CALC:
                //Check request status.
                log(3, "Checking CSUM calc status....");
                result = targetCsumCalc(ipacsTcl2, 0, maxCfgBytes32, data, false);
                if (result == 0) {
                    //Check status.
                    int tmp = btoi(data[0]);
                    // Status 1 means still running and 2 means done. Any other value is a failure.
                    if (tmp == 1) {
                        if (!sTimer1Flag) {
                            //15 seconds elapsed since CSUM calculation was initiated, calculation not finished.
                            log(0, "Error - target CSUM calculation not finished within timeout (15 seconds). Aborting AUD session.");
                            audErrorCode = 73;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        } else {
                            //No timeout - wait and check later.
                            msDelay(100L);
                        }
                    } else {
                        //Check if request done without error.
                        if (tmp == 2) {
                            //CSUM calculation done. Parse acquired CSUM.
                            int csum32Target = btoiBuff(data, 1, 4);
                            log(0, "CSUM calcuation done. Elapsed time: " + (15 - sTimer1Get()) + "s. Target CSUM: 0x" + intToHex(csum32Target, 4) + ", calculated CSUM: 0x" + intToHex(berCsum32, 4));

                            //Compare target and calculated CSUM.
                            if (csum32Target == berCsum32) {
                                //CSUM is same. Enable write protection.
                                afuState = AFU_STATE.WRITE_DONE;
                            } else {
                                // A mismatch is accepted only for this main hardware type combined
                                // with this exact target checksum, as the log text states. Every
                                // other mismatch aborts with code 74.
                                if (ch1Info.hwType == 2561 && csum32Target == 0xfc000000) {
                                    log(0, "Note: calculated CSUM (0x" + intToHex(berCsum32, 4) + ") and target CSUM (0xFC000000) differs. This is probably a CLIP 4G device with uninitialized flash. Boot swapping anyway - device will recover when booted from.");
                                    afuState = AFU_STATE.WRITE_DONE;
                                } else {
                                    //Error??
                                    log(0, "Error - calculated CSUM (0x" + intToHex(berCsum32, 4) + ") and target CSUM (0x" + intToHex(csum32Target, 4) + ") differs. Aborting AUD session.");
                                    audErrorCode = 74;
                                    afuState = AFU_STATE.ABORT_AUD; //Abort session.
                                }
                            }
                        } else {
                            //Request failed with error code.
                            log(0, "CSUM calcuation failed. Status code:" + tmp + " Aborting AUD session.");
                            audErrorCode = 72;
                            afuState = AFU_STATE.ABORT_AUD; //Abort session.
                        }
                    }
                } else {
                    //Error
                    log(0, "CSUM calcuation request failed. Error code:" + result + " Aborting AUD session.");
                    audErrorCode = 72;
                    afuState = AFU_STATE.ABORT_AUD; //Abort session.
                }
                break;

            case WRITE_DONE:
                log(0, "Enabling hardware write protection for VoIP FLASH.");
                // Protection is enabled before the boot swap, so a failure here aborts without
                // swapping.
                result = bootControl(ipacsTcl, 2, 20, bootStat);
                if (result != 0) {
                    log(0, "Enabling hardware write protection failed. Aborting AUD session.");
                    audErrorCode = 75;
                    afuState = AFU_STATE.ABORT_AUD; //Abort session.
                }
                if (afuState == AFU_STATE.WRITE_DONE) {
                    //Hardware protection enabled. Continue with boot swapping.
                    log(0, "Boot swapping VoIP FLASH.");
                    result = bootControl(ipacsTcl, 1, 30, bootStat);
                    if (result == 0) {
                        afuState = AFU_STATE.INIT_UPDATE_REPORT;
                    } else {
                        log(0, "Boot swapping failed. Aborting AUD session.");
                        audErrorCode = 76;
                        afuState = AFU_STATE.ABORT_AUD; //Abort session.
                    }
                }
                break;

            case INIT_UPDATE_REPORT:
                log(0, "Initializing for update report...");
                //Store result code.
                data[0] = (byte) 1;
                // EE offset 404 is 384 + 20, the result code byte. Result 1 together with mode 8
                // is what CHECK_AUD_STATUS later reports as a successful update, provided the
                // target version matches.
                result = targetWriteEE(ipacsTcl, 404, 1, data, 0);
                if (result != 0) {
                    log(0, "Failed to set result code. AUD operation failed!");
                    audErrorCode = 77;
                    afuState = AFU_STATE.ERROR; //Abort session.
                }
                //Set AUD mode.
                if (afuState == AFU_STATE.INIT_UPDATE_REPORT) {
                    //No error - continue.
                    data[0] = (byte) 8;
                    // Mode 8 is written only after the result code is stored, so the
                    // idle-with-result state never appears without its result.
                    result = targetWriteEE(ipacsTcl, 384, 1, data, 0);
                    if (result == 0) {
                        log(0, "Successfully initialized for update report. AUD operation ends.");
                        //Log elapsed update duration.
                        int tmp2 = sDurationTimerGet();
                        log(0, "Elapsed update time (this session): " + (tmp2 / 60) + "m, " + (tmp2 % 60) + "s.");

                        // Result 5 marks a completed transfer with the report scheduled, and it
                        // survives the DONE handling in the default case.
                        result = 5;
                        afuState = AFU_STATE.DONE;
                    } else {
                        log(0, "Failed to initialize update report. AUD operation failed!");
                        audErrorCode = 77;
                        afuState = AFU_STATE.ERROR;
                    }
                }
                break;
            case ABORT_AUD:
                log(0, "Aborting AUD session...");
                // Result 4 means the connection is gone, so the abort writes are not attempted and
                // the result stays 4.
                if (result == 4) {
                    //Not much to do...
                    log(0, "Connection to target lost. Abort failed!");
                } else {
                    //Store error result code.
                    log(0, "Storing error code: " + audErrorCode);
                    data[0] = (byte) audErrorCode;
                    // The order is: error code, then clear the config ID, then the attempt
                    // counter, and the mode back to IDLE last. Each write runs only if the
                    // previous one succeeded.
                    result = targetWriteEE(ipacsTcl, 404, 1, data, 0);
                    if (result == 0) {
                        log(1, "Erasing config ID...");
                        for (int i = 0; i < 4; i++) {
                            data[i] = (byte) 0x00;
                        }
                        //Erase config ID.
                        result = targetWriteEE(ipacsTcl, 389, 4, data, 0);
                    }
                    if (result == 0) {
                        //Store updated attempt counter.
                        log(0, "Storing attempt counter: " + fwUpdateAttemptCtr);
                        data[0] = (byte) fwUpdateAttemptCtr;
                        // EE offset 434 is 384 + 50, the attempt counter that CHECK_AUD_STATUS
                        // reads back and decrements.
                        result = targetWriteEE(ipacsTcl, 434, 1, data, 0);
                    }
                    if (result == 0) {
                        //Step AUD to idle mode.
                        log(1, "Setting IDLE mode.");
                        data[0] = (byte) 0;
                        result = targetWriteEE(ipacsTcl, 384, 1, data, 0);
                    }
                }
                // Every abort ends in ERROR, whether or not its writes succeeded.
                afuState = AFU_STATE.ERROR;
                break;
            case ERROR:
                log(0, "AUD Operation failed! Error code: " + audErrorCode);
                // Results 1 and 4 are kept. Anything else, including 0 left by successful abort
                // writes, becomes 1.
                if (!(result == 1 || result == 4)) {
                    result = 1;
                }
                done = true;
                break;
            default:
                // DONE and any other state end the loop. Results 0, 1, 4 and 5 are kept and
                // anything else becomes 1.
                if (!(result == 0 || result == 1 || result == 5 || result == 4)) {
                    result = 1;
                }
                done = true;
                break;
            }
        }

        // The file is closed on every exit from the loop, including when the session stops.
        closeAuxFwFile();
        // A stopped session always reports 1, even after a successful transfer.
        if (!sessionRunning) {
            result = 1;
        }
        return result;
    }


    private enum SAC_STATE {
        INIT
        , SAC_MODE0_LOG_CONNECTION
        , SAC_MODE1_PROGRAM_ONLINE
        , SAC_MODE3_DISABLE_BF_COPY
        , SAC_MODE4_PROGRAM_PING
        , SAC_MODE5_PROGRAM_SCAIP
        , SAC_MODE6_PROGRAM_BYTES
        , SAC_MODE7_HANDLE_SUPERCAP
        , SAC_MODE8_RESET_SUPERCAP
        , SAC_MODE9_PROGRAM_PING_FORCED
        , ERROR
        , DONE
        , NO_ACTION
    }

    private final int ONLINE_POLL_INTERVAL_MODE1_RELOAD = 360;
    private final int ONLINE_POLL_INTERVAL_MODE2_RELOAD = 10;
    private final int MIN_MAIN_VERSION_SPEC_ACT2 = 0x040c;

 }
