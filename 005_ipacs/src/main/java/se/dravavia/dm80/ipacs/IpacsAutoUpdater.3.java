package se.dravavia.dm80.ipacs;
import java.awt.event.ActionListener;
import java.util.Random;
import se.dravavia.dm80.common.protocol.Protocol;

/**
 * Implements autoupdater functions.
 * 
 */
public class IpacsAutoUpdater implements ActionListener, Protocol {

    public IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
    private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();

    private int pos;

    private IpacsLogger log;
    private IpacsITWHandler itwHandler;

    private int postProcessingEventType;

    /**
     * Clearing this stops the state machine after the current step, and the update then returns 1.
     */
    private boolean sessionRunning;

    /**
     * The CSUM16 salt is written into this buffer in place. Buffer byte 0 goes to flash sector 1.
     */
    private byte[] mainFwBuff;

    private enum MFU_STATE
    {
        INIT,
        CHECK_AUD_STATUS,
        INITIATE_FW_UPDATE,
	   	RESUME_FW_UPDATE,
		START_FW_UPDATE,
		PROCESS_FW_UPDATE,
		INIT_TARGET_RESET,
		ABORT_AUD,
        ERROR,
        DONE
    }

    /**
     * Runs the main FW update state machine until done or until sessionRunning is cleared. It
     * returns 0 when no update runs, 5 after the transfer and reset request, 4 when the link is
     * lost, and 1 on any other failure. Struct layout at 384: mode 0, CFG ID 5-8, sector pointer
     * 14-17, report mode 18, update type 19, error code 20, custom 21-36, new HW/SW/version 37-43,
     * previous SW/version 44-48, seed 49, attempt counter 50.
     */
    private int processMainFWUpdate(IpacsTransmissionControlLayer ipacsTcl)
    {
        int ack = 0;
        boolean done = false;
        byte[] audData = new byte[80];
        byte[] data = new byte[16384 + 32];
        int actHwType;
        int actSwType;
        int actVer;
        int previousVer;
        int actSect = 0;
        int audMode;
        int updateType;
        int resultCode;
        int targetChipType;
        int i32;
        int offs;
        int flags1;
        int flags2;
        int fwUpdateAttemptCtr = 0;
        int fwUpdateAttemptCtrTarget = 0;
        int audErrorCode = 0;
        int tmp;
        int maxCfgBytes32 = 0;
        int sectorEraseSize = 0;
        int sectorsForFirmware = 0;
        int maxCodeBufferSize = 0;
        int csum32 = 0;
        int lastDataSector = 0;
        boolean csum16LegacyBugMode = false;
        Random rand = new Random();
        char seed = 0;
        String temp;
        String temp2;
        int[] bootStat = new int[2];
        
        MFU_STATE mfuState = MFU_STATE.INIT;

        while (sessionRunning && !done)
        {
            switch (mfuState)
            {
                case INIT:
                    // Resetting the timer here makes the elapsed time logged at reset cover only
                    // this call.
                    sDurationTimerSet(0);

                    mfuState = MFU_STATE.DONE;
                    if (qualInfo.mainFwFound)
                    {
                        mfuState = MFU_STATE.CHECK_AUD_STATUS;
                    }
                    else
                    {
                        // No action. But other processes may continue with auxiliary or bootloader FW update.
                        ack = 0;
                        log(0, "No main firmware found for the target during qualification. Skipping update.");
                    }
                    break;

                case CHECK_AUD_STATUS:
                    log(2, "Checking AUD status...");
                    mfuState = MFU_STATE.ERROR;

                    // A fresh session gets 10 attempts. This is overwritten when the target's
                    // struct shows an earlier session.
                    fwUpdateAttemptCtr = 10;
                    ack = 1;

                    // First check if the target matches the file suggested by qualification.
                    if (handleMainFwFile())
                    {
                        ack = 0;
                    }
                    if (ack == 0)
                    {
                        if ((qualInfo.hwTypeMain != ch1Info.hwType) || (qualInfo.swTypeMain != ch1Info.swType))
                        {
                            // Qualification has failed. Do not allow the file to be uploaded.
                            log(0, "Error: HW or SW type differs between target and file suggested from qualification. Qualification has failed! Skipping update.");
                            log(0, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + ch1Info.hwType);
                            log(0, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + ch1Info.swType);
                            log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + " Version from target: " + IpacsProtocolRoutines.verToString(ch1Info.version));

                            ack = 1;
                        }
                        else
                        {
                            log(1, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + ch1Info.hwType);
                            log(1, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + ch1Info.swType);
                            log(1, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + " Version from target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
                        }
                        // Files below version 777 are rejected even when the types match.
                        if ((ack == 0) && (qualInfo.versionMain < 777))
                        {
                            // Qualification has failed. Do not allow the file to be uploaded.
                            log(0, "Error: Suggested file from qualification does not meet minimum version requirements (at least ver " + IpacsProtocolRoutines.verToString(777) + "). Skipping update.");
                            log(0, "HW type from file: " + qualInfo.hwTypeMain + " SW type from file: " + qualInfo.swTypeMain);
                            log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain));

                            ack = 1;
                        }
                    }
                    if (ack == 0)
                    {
                        // This reads the 80-byte AUD struct at 384, the same address and length
                        // INITIATE_FW_UPDATE writes. Field offsets are the same as those used when
                        // the struct is built.
                        ack = targetReadMem(ipacsTcl, 1, 384, 80, audData);
                    }
                    if (ack == 0)
                    {
                        audMode = IpacsProtocolRoutines.btoi(audData[0]);
                        log(2, "Current Auto updater mode: " + audMode);

                        updateType = IpacsProtocolRoutines.btoi(audData[19]);
                        log(2, "Current Update type code: " + updateType);

                        resultCode = IpacsProtocolRoutines.btoi(audData[20]);
                        log(2, "Current Auto updater result code: " + resultCode);

                        fwUpdateAttemptCtrTarget = IpacsProtocolRoutines.btoi(audData[50]);
                        // The cap keeps a value read back from the target from exceeding the count
                        // given to a fresh session.
                        if (fwUpdateAttemptCtrTarget > 10)
                        {
                            // Cap the attempt counter read from the target.
                            fwUpdateAttemptCtrTarget = 10;
                        }

                        // Check if there is a update session ongoing in the target.
                        if (audMode == 4)
                        {
                            // The target's counter is decremented before use. A stored 1 becomes 0
                            // and aborts with code 42, while a stored 3 becomes 2 and resumes.
                            if (updateType == 1)
                            {
                                fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
                                if (fwUpdateAttemptCtr > 0)
                                {
                                    fwUpdateAttemptCtr--;
                                }
                                if (fwUpdateAttemptCtr <= 0)
                                {
                                    log(0, "Detected ongoing AUD main FW update session but no more attempts left for updating to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ". Aborting AUD session.");
                                    audErrorCode = 42;
                                    mfuState = MFU_STATE.ABORT_AUD;
                                }
                                else
                                {
                                    log(0, "Detected ongoing AUD main FW update session, resuming operation. Attempt counter: " + fwUpdateAttemptCtr);
                                    mfuState = MFU_STATE.RESUME_FW_UPDATE;
                                }
                            }
                            else
                            {
                                log(0, "Detected ongoing Aux FW update session in target. Taking over update session for main FW update.");
                                // Leaving the marker state sends an aux session to the decision
                                // below as a fresh start. INITIATE_FW_UPDATE then overwrites the
                                // target's struct.
                                mfuState = MFU_STATE.CHECK_AUD_STATUS;
                            }
                        }
                        else if ((audMode == 6) || (audMode == 7))
                        {
                            log(0, "Detected ongoing internal AUD operation: " + audMode + " in target, skipping update.");
                            mfuState = MFU_STATE.DONE;
                        }
                        else if ((audMode == 0) || (audMode == 8))
                        {
                            mfuState = MFU_STATE.CHECK_AUD_STATUS;

                            // Check the result of the last update session.
                            actVer = IpacsProtocolRoutines.btoiBuff(audData, 41, 3);
                            previousVer = IpacsProtocolRoutines.btoiBuff(audData, 46, 3);

                            if (updateType == 1)
                            {
                                if (actVer == qualInfo.versionMain)
                                {
                                    // After success the state stays CHECK_AUD_STATUS, so the
                                    // update-mode decision below still runs.
                                    if ((resultCode == 1) && (ch1Info.version == actVer))
                                    {
                                        log(0, "Update to version: " + IpacsProtocolRoutines.verToString(actVer) + " from version: " + IpacsProtocolRoutines.verToString(previousVer) + " carried out successfully.");

                                        String deviceInfo = createDeviceInfoStr();

                                        // Remove target from the ITW list.
                                        int stat = itwHandler.handleList(pos, 2, 1, ch1Info.serialNo, deviceInfo);
                                        if (stat == 3)
                                        {
                                            log(0, "Note - Device was not on the ITW list. Result code is probably from an earlier update.");
                                        }
                                        else
                                        {
                                            audLog(ch1Info.serialNo, "AUD_MAIN_FW_OK", 1, resultCode, deviceInfo, IpacsProtocolRoutines.verToString(previousVer), " Main FW update from version: " + IpacsProtocolRoutines.verToString(previousVer) + " to version: " + IpacsProtocolRoutines.verToString(actVer) + " carried out successfully.");
                                            if (stat != 0)
                                            {
                                                log(0, "Error - could not remove the device from the ITW list.");
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Last update attempt has failed.
                                        fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
                                        if (fwUpdateAttemptCtr > 0)
                                        {
                                            fwUpdateAttemptCtr--;
                                        }
                                        
                                        // A target not running the version recorded in the struct
                                        // is treated as failed with code 90, whatever result code
                                        // it stored.
                                        if (ch1Info.version != actVer)
                                        {
                                            resultCode = 90;
                                        }

                                        if ((resultCode == 36) && (previousVer < 534))
                                        {
                                            // CSUM16 calculation bug in target.
                                            log(0, "Update from version: " + IpacsProtocolRoutines.verToString(previousVer) + " to version: " + IpacsProtocolRoutines.verToString(actVer) + " failed with CSUM16 calculation failure after update.");
                                            log(0, "This is due to the CSUM16 calculation bug which was corrected in version: " + IpacsProtocolRoutines.verToString(534) + " and upwards.");
                                            if (fwUpdateAttemptCtr > 0)
                                            {
                                                log(0, "Restarting update. It will not fail due to CSUM16 the second time. Attempt counter: " + fwUpdateAttemptCtr);
                                                mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                                            }
                                        }
                                        else
                                        {
                                            log(0, "Update from version: " + IpacsProtocolRoutines.verToString(previousVer) + " to version: " + IpacsProtocolRoutines.verToString(actVer) + " failed. Error code: " + resultCode);
                                            if (fwUpdateAttemptCtr > 0)
                                            {
                                                // Try restart.
                                                log(0, "Restarting main FW update. Attempt counter: " + fwUpdateAttemptCtr);
                                                mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                                            }
                                        }
                                        if (fwUpdateAttemptCtr <= 0)
                                        {
                                            String deviceInfo = createDeviceInfoStr();

                                            // No more attempts. Remove target from the ITW list and log the failure.
                                            int stat = itwHandler.handleList(pos, 2, 1, ch1Info.serialNo, deviceInfo);
                                            if (stat == 3)
                                            {
                                                log(0, "Note - Device was not on the ITW list. Result code is probably from an earlier update.");
                                            }
                                            else
                                            {
                                                audLog(ch1Info.serialNo, "AUD_MAIN_FW_ERROR", 1, resultCode, deviceInfo, IpacsProtocolRoutines.verToString(previousVer), "Main FW update to version: " + IpacsProtocolRoutines.verToString(actVer) + " from version: " + IpacsProtocolRoutines.verToString(previousVer) + " failed. No more attempts. Error code last attempt: " + resultCode);
                                                if (stat != 0)
                                                {
                                                    log(0, "Error - could not remove the device from the ITW list.");
                                                }
                                            }
                                            // Forced mode ignores an exhausted counter, resets it
                                            // to 10 and starts a new session.
                                            if (qualInfo.mainFwUpdateMode == 4)
                                            {
                                                log(0, "No more attempts left for updating to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain));
                                                log(0, "However Forced update mode is selected. Initializing new AUD session.");
                                                fwUpdateAttemptCtr = 10;
                                                mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                                            }
                                            else
                                            {
                                                log(0, "No more attempts left for updating to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ". Bailing out.");
                                                mfuState = MFU_STATE.DONE;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Older. Just ignore it.
                                    log(0, "Info: found older update status info: " + resultCode + " from when update was made to version: " + IpacsProtocolRoutines.verToString(actVer));
                                }
                            }
                        }
                        else
                        {
                            mfuState = MFU_STATE.CHECK_AUD_STATUS;
                        }
                    }
                    // Within this case, CHECK_AUD_STATUS and RESUME_FW_UPDATE act only as markers
                    // for "go on to the update-mode decision". The block below always replaces
                    // them, so the case never loops back on itself. Retries after a failed attempt
                    // set INITIATE_FW_UPDATE directly and skip this decision.
                    if ((mfuState == MFU_STATE.CHECK_AUD_STATUS) || (mfuState == MFU_STATE.RESUME_FW_UPDATE))
                    {
                        // Decide if to start a main FW update session.
                        MFU_STATE mfuAction = MFU_STATE.INITIATE_FW_UPDATE;
                        if (mfuState == MFU_STATE.RESUME_FW_UPDATE)
                        {
                            mfuAction = MFU_STATE.RESUME_FW_UPDATE;
                        }

                        mfuState = MFU_STATE.DONE;
                        if (qualInfo.mainFwUpdateMode == 1)
                        {
                            log(0, "Update mode: Always. Firmware version for update: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + " Firmware version in target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
                            mfuState = mfuAction;
                        }
                        else if (qualInfo.mainFwUpdateMode == 4)
                        {
                            // Forced update. Update regardless.
                            log(0, "Update mode: Forced. Firmware version for update: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + " Firmware version in target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
                            mfuState = mfuAction;
                        }
                        else if (qualInfo.mainFwUpdateMode == 2)
                        {
                            // Upload will occur if a newer FW version exist.
                            if (ch1Info.version < qualInfo.versionMain)
                            {
                                log(0, "Update mode: Upgrade. Newer firmware (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ") than current (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") found. Starting update.");
                                mfuState = mfuAction;
                            }
                            else
                            {
                                log(0, "Update mode: Upgrade. Current target firmware (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") is newer or same as the suggested (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + "). Skipping update.");
                            }
                        }
                        else if (qualInfo.mainFwUpdateMode == 3)
                        {
                            // Upload will occur if an older FW version exist.
                            if (ch1Info.version > qualInfo.versionMain)
                            {
                                log(0, "Update mode: Downgrade. Older firmware (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ") than current (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") foumd. Starting update.");
                                mfuState = mfuAction;
                            }
                            else
                            {
                                log(0, "Update mode: Downgrade. Current target firmware (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") is older or same as the suggested (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + "). Skipping update.");
                            }
                        }
                        else if (qualInfo.mainFwUpdateMode == 0)
                        {
                            if (mfuAction == MFU_STATE.RESUME_FW_UPDATE)
                            {
                                // Resume an ongoing session even without an update mode.
                                log(0, "Update mode: None. But detected ongoing Main FW update session for the target. Resuming current update.");
                                mfuState = mfuAction;
                            }
                            else
                            {
                                // No update.
                                log(0, "Update mode: None and no ongoing Main FW update session for the target. No Main FW update will be carried out.");
                            }
                        }
                        else
                        {
                            log(0, "Error: No update action defined by qualification. Bailing out.");
                            mfuState = MFU_STATE.ERROR;
                        }
                    }
                    break;

                case INITIATE_FW_UPDATE:
                    log(2, "Initializing for main FW update...");
                    mfuState = MFU_STATE.ERROR;

                    String deviceInfo = createDeviceInfoStr();

                    // Register the device serial number in the ITW (In The Works) list.
                    int stat = itwHandler.handleList(pos, 1, 1, ch1Info.serialNo, deviceInfo);
                    if (stat == 0)
                    {
                        // Build AUD data.
                        for (i32 = 0; i32 < 80; i32++)
                        {
                            audData[i32] = 0;
                        }

                        audData[0] = 0; // Mode. Set after the struct has been written.

                        audData[5] = 1; // CFG ID MSB.
                        audData[6] = 0x11; // CFG ID.
                        audData[7] = '0'; // CFG ID.
                        audData[8] = 'w'; // CFG ID LSB.
                        audData[9] = 0; // Customer ID MSB.
                        audData[10] = 0; // Customer ID.
                        audData[11] = 0; // Customer ID.
                        audData[12] = 0; // Customer ID LSB.
                        audData[13] = 0; // Alarm report route length.
                        audData[14] = 0; // First sector MSB.
                        audData[15] = 0; // First sector.
                        audData[16] = 0; // First sector.
                        audData[17] = 0; // First sector LSB.

                        // The reporting mode stored in byte 18 follows postProcessingEventType: 2
                        // and 3 for the two matched alarm types, and 1 otherwise.
                        if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14])
                        {
                            log(2, "Setting reporting mode to report via Periodic Test Alarm.");
                            audData[18] = 2;
                        }
                        else if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[43])
                        {
                            log(2, "Setting reporting mode to report via Online Update.");
                            audData[18] = 3;
                        }
                        else
                        {
                            log(2, "Setting reporting mode to report via Online Poll.");
                            audData[18] = 1;
                        }

                        audData[19] = 1;  // Update type.
                        audData[20] = 0; // AUD error code.

                        // Custom data.
                        for (i32 = 0; i32 < 16; i32++)
                        {
                            audData[21 + i32] = 0;
                        }

                        IpacsProtocolRoutines.itobBuff(audData, 37, qualInfo.hwTypeMain, 2); // New HW type.
                        IpacsProtocolRoutines.itobBuff(audData, 39, qualInfo.swTypeMain, 2); // New SW type.
                        IpacsProtocolRoutines.itobBuff(audData, 41, qualInfo.versionMain, 3); // New version.
                        IpacsProtocolRoutines.itobBuff(audData, 44, ch1Info.swType, 2); // Previous SW type.
                        IpacsProtocolRoutines.itobBuff(audData, 46, ch1Info.version, 3); // Previous version.
                        // A drawn 0 becomes 1, so the seed is always in 1-255.
                        tmp = rand.nextInt(256); // Range 0-255
                        if (tmp == 0)
                        {
                            tmp = 1;
                        }
                        audData[49] = (byte)tmp; // Seed. Can be any value between 1-255.
                        audData[50] = (byte)fwUpdateAttemptCtr; // Attempt counter.

                        // Write to EEPROM.
                        ack = targetWriteEE(ipacsTcl, 384, 80, audData, 0);
                    }
                    else
                    {
                        ack = 1;

                        if (stat == 2)
                        {
                            log(0, "ITW list is full! Skipping update.");
                        }
                        else
                        {
                            log(0, "Error - could not add the device to the ITW list. Skipping update.");
                        }
                    }
                    // The 80-byte write above leaves the mode byte at 0. Only this separate 1-byte
                    // write turns it to 4, so a struct that was only partly written is never
                    // marked as an ongoing session.
                    if (ack == 0)
                    {
                        audData[0] = 4;
                        ack = targetWriteEE(ipacsTcl, 384, 1, audData, 0);
                    }
                    if (ack == 0)
                    {
                        // Clear 20 bytes at EEPROM address 118.
                        for (i32 = 0; i32 < 20; i32++)
                        {
                            data[i32] = 0;
                        }
                        ack = targetWriteEE(ipacsTcl, 118, 20, data, 0);
                    }
                    if (ack == 0)
                    {
                        // Clear 20 bytes at manufacturing EEPROM address 284.
                        for (i32 = 0; i32 < 20; i32++)
                        {
                            data[i32] = 0;
                        }
                        ack = targetWriteMfgEE(ipacsTcl, 284, 20, data, 0);
                    }

                    if (ack == 0)
                    {
                        log(0, "Starting main FW update to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + " for target: " + ch1Info.serialNo + " HW type: " + ch1Info.hwType + " SW type: " + ch1Info.swType + " Current version: " + IpacsProtocolRoutines.verToString(ch1Info.version));

                        deviceInfo = createDeviceInfoStr();
                        audLog(ch1Info.serialNo, "AUD_MAIN_FW_START", 1, 0, deviceInfo, IpacsProtocolRoutines.verToString(qualInfo.versionMain), "Starting Main FW update from version: " + IpacsProtocolRoutines.verToString(ch1Info.version) + " to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain));

                        mfuState = MFU_STATE.START_FW_UPDATE;
                    }
                    break;

                case RESUME_FW_UPDATE:
                    log(2, "Resuming main FW update...");

                    // audData still holds the struct read in CHECK_AUD_STATUS, the only state that
                    // leads here.
                    audMode = IpacsProtocolRoutines.btoi(audData[0]);
                    actVer = IpacsProtocolRoutines.btoiBuff(audData, 41, 3);
                    previousVer = IpacsProtocolRoutines.btoiBuff(audData, 46, 3);

                    if (audMode != 4)
                    {
                        log(0, "Error: Detected invalid mode: " + audMode + " when resuming update to version: " + IpacsProtocolRoutines.verToString(actVer) + ". Skipping resume and starting over.");
                        mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                    }
                    if (mfuState == MFU_STATE.RESUME_FW_UPDATE)
                    {
                        if ((IpacsProtocolRoutines.btoi(audData[5]) != 1) || (IpacsProtocolRoutines.btoi(audData[6]) != 0x11) || (IpacsProtocolRoutines.btoi(audData[7]) != '0') || (IpacsProtocolRoutines.btoi(audData[8]) != 'w'))
                        {
                            log(0, "Error: Invalid CFG ID: 0x" + IpacsProtocolRoutines.bytesToHex(audData, 5, 4) + " detected when resuming update to version: " + IpacsProtocolRoutines.verToString(actVer) + ". Skipping resume and starting over.");
                            mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                        }
                    }
                    if (mfuState == MFU_STATE.RESUME_FW_UPDATE)
                    {
                        actHwType = IpacsProtocolRoutines.btoiBuff(audData, 37, 2);
                        actSwType = IpacsProtocolRoutines.btoiBuff(audData, 39, 2);
                        actVer = IpacsProtocolRoutines.btoiBuff(audData, 41, 3);

                        if ((actHwType != qualInfo.hwTypeMain) || (actSwType != qualInfo.swTypeMain) || (actVer != qualInfo.versionMain))
                        {
                            log(0, "HW type, SW type or version differs between previously downloaded to target and file suggested from qualification. Skipping resume and starting over.");
                            log(0, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + actHwType);
                            log(0, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + actSwType);
                            log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + " Version from target: " + IpacsProtocolRoutines.verToString(actVer));
                            mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                        }
                        if ((actHwType != ch1Info.hwType) || (actSwType != ch1Info.swType))
                        {
                            log(0, "Target HW type or SW type does not match what was previously downloaded to target. Skipping resume and starting over.");
                            log(0, "Target HW type: " + ch1Info.hwType + " HW type in code previously downloaded: " + actHwType);
                            log(0, "Target SW type: " + ch1Info.swType + " SW type in code previously downloaded: " + actSwType);
                            log(0, "Target version: " + IpacsProtocolRoutines.verToString(ch1Info.version) + " Version of code previously downloaded: " + IpacsProtocolRoutines.verToString(actVer));
                            mfuState = MFU_STATE.INITIATE_FW_UPDATE;
                        }
                    }

                    if (mfuState == MFU_STATE.RESUME_FW_UPDATE)
                    {
                        log(0, "Resume AUD: Storing attempt counter: " + fwUpdateAttemptCtr);
                        data[0] = (byte)fwUpdateAttemptCtr;
                        // The counter goes to 434 (384 + 50), the attempt-counter byte of the AUD
                        // struct, and is already decremented for this attempt.
                        ack = targetWriteEE(ipacsTcl, 434, 1, data, 0);
                        if (ack == 0)
                        {
                            mfuState = MFU_STATE.START_FW_UPDATE;
                        }
                        else
                        {
                            mfuState = MFU_STATE.ERROR;
                        }
                    }
                    break;

                case START_FW_UPDATE:
                    log(2, "Starting main FW update session...");
                    
                    audErrorCode = 70;

                    ack = readConfigInfo(ipacsTcl, 2, data);    // Read data flash1 device info.
                    if (ack != 0)
                    {
                        audErrorCode = 70;
                        mfuState = MFU_STATE.ABORT_AUD;
                    }
                    if (mfuState == MFU_STATE.START_FW_UPDATE)
                    {
                        targetChipType = IpacsProtocolRoutines.btoi(data[0]);
                        log(1, "Data Flash 1 chip type reported by target: " + targetChipType);

                        maxCfgBytes32 = IpacsProtocolRoutines.btoiBuff(data, 1, 4);
                        log(1, "Data Flash1 memory size reported by target: 0x" + IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4));

                        // Look up device info (ID: targetChipType) which is used for target.
                        tmp = IpacsProtocolRoutines.scanInfoTable(targetWriteInfo, targetChipType);
                        if (tmp >= 0)
                        {
                            sectorEraseSize = targetWriteInfo[tmp][2];
                            log(1, "Sector erase size for Data Flash1 device in target: " + sectorEraseSize);
                        }
                        else
                        {
                            // Unsupported chip type for Data Flash 1.
                            log(0, "Unsupported Data Flash 1 chip type: " + targetChipType + ". Aborting AUD session.");
                            audErrorCode = 68;
                            mfuState = MFU_STATE.ABORT_AUD;
                        }
                    }
                    if (mfuState == MFU_STATE.START_FW_UPDATE)
                    {
                        tmp = IpacsProtocolRoutines.scanInfoTable(targetHWSupportList, ch1Info.hwType);
                        if (tmp >= 0) // Save stuff for later.
                        {
                            sectorsForFirmware = targetHWSupportList[tmp][1];

                            maxCodeBufferSize = targetHWSupportList[tmp][3] * 256;

                            log(1, "Sectors for firmware for the target: " + sectorsForFirmware);
                            log(2, "Max code buffer size requirement: 0x" + IpacsProtocolRoutines.intToHex(maxCodeBufferSize, 4));

                            // maxCodeBufferSize is the table entry times 256 and must fit in
                            // mainFwBuff, because the encoding and checksum loops index it up to
                            // that length.
                            if (maxCodeBufferSize > mainFwBuff.length)
                            {
                                log(0, "Max code buffer size requirement (0x" + IpacsProtocolRoutines.intToHex(maxCodeBufferSize, 4) + ") exceeds actual code buffer size (0x" + IpacsProtocolRoutines.intToHex(mainFwBuff.length, 4) + "). Aborting AUD session.");
                                audErrorCode = 70;
                                mfuState = MFU_STATE.ABORT_AUD;
                            }
                        }
                        else
                        {
                            // Unsupported HW type.
                            log(0, "Unsupported HW type: " + ch1Info.hwType + ". Aborting AUD session.");
                            audErrorCode = 69;
                            mfuState = MFU_STATE.ABORT_AUD;
                        }
                    }
                    if (mfuState == MFU_STATE.START_FW_UPDATE)
                    {
                        // Check if the current target has an old software version and set a work around for the known CSUM16 legacy bug.
                        previousVer = IpacsProtocolRoutines.btoiBuff(audData, 46, 3);

                        // The 534 threshold must match the one used when CHECK_AUD_STATUS reads
                        // result code 36. Here previousVer comes from the struct built on a fresh
                        // start, or from the one read back on a resume.
                        if (previousVer < 534)
                        {
                            log(0, "Current target SW contains the CSUM16 bug. Salting image to foil the bug.");
                            csum16LegacyBugMode = true;

                            // Legacy mode drops the last sector before the CSUM16 is computed, and
                            // the normal-mode subtraction below is skipped. Either way the encoded
                            // and checksummed length ends one sector short. For example, a table
                            // entry of 64 gives 16384 bytes, of which 16256 are used.
                            maxCodeBufferSize -= 128;

                            // Add a CSUM16 to the firmware image.
                            int csum16 = calcCsum(mainFwBuff, maxCodeBufferSize);

                            log(2, "Adding new CSUM16 to file: " + csum16);

                            mainFwBuff[4107] = IpacsProtocolRoutines.itob(csum16, 0);
                            mainFwBuff[4108] = IpacsProtocolRoutines.itob(csum16, 1);
                        }

                        int ffLimit = calcFFLimit(mainFwBuff, 0, maxCodeBufferSize);
                        log(2, "FF limit calculated for the code buffer: " + ffLimit);

                        // CSUM32 covers the plain image, after the CSUM16 salt but before
                        // encoding, and travels to the target in the CFLASH record. Moving it
                        // after the encoding loop would change the value the record carries.
                        csum32 = calcCsum32(0, maxCodeBufferSize, mainFwBuff); // Calculate before encrypting.
                        log(2, "CSUM32 calculated for the code buffer: " + csum32);

                        lastDataSector = findLastDataSector(sectorsForFirmware, 128, mainFwBuff);

                        log(0, "Last data sector is: " + lastDataSector);

                        // Check that the data fits in the flash memory.
                        tmp = maxCfgBytes32 / 128;
                        // The flash holds maxCfgBytes32 / 128 sectors, and the last one is kept
                        // free. For example, 262144 bytes gives 2048 sectors, so lastDataSector
                        // may be at most 2047.
                        if (tmp > 0)
                        {
                            tmp--; // Exclude the last sector.
                        }
                        if (lastDataSector > tmp)
                        {
                            log(0, "Error - File contains more sectors to write (" + lastDataSector + ") than available (" + tmp + ") in the flash memory.");
                            log(0, "File size must be reduced to be able to fit all data in the external flash.");
                            audErrorCode = 70;
                            mfuState = MFU_STATE.ABORT_AUD;
                        }                        
                    }
                    if (mfuState == MFU_STATE.START_FW_UPDATE)
                    {
                        if (!csum16LegacyBugMode)
                        {
                            // In normal mode the last sector is excluded as well.
                            maxCodeBufferSize -= 128;
                        }

                        // Encrypt flash memory contents.
                        i32 = 0;
                        // On a fresh session the seed is the one just generated. On a resume it is
                        // the seed stored in the target, so the resumed sectors use the same keys
                        // as the sectors already written.
                        seed = (char)audData[49];
                        log(2, "Encrypting firmware contents. Initial seed: " + (int)seed);
                        while (i32 < maxCodeBufferSize)
                        {
                            // Each 128-byte block is encoded with its own key: the seed plus the
                            // block index, masked to 8 bits, with 0 bumped to 1. For example, seed
                            // 250 at i32 768 (block 6) gives 256 & 0xFF = 0, which becomes key 1.
                            // The mask also drops the high bits that the byte-to-char cast adds
                            // when the stored seed is above 127.
                            char tmpChar = (char)((seed + (i32 >> 7)) & 0xFF); // Mask to remain under 256.

                            if (tmpChar == 0)
                            {
                                tmpChar = 1;
                            }
                            
                            IpacsProtocolRoutines.encodeOrDecodeBufferSTT(mainFwBuff, i32, 5, tmpChar, 128);

                            temp = "";
                            temp = temp + IpacsProtocolRoutines.intToHex(i32, 4);
                            for (int i = 0; i < 128; i++)
                            {
                                temp2 = temp + " " + IpacsProtocolRoutines.byteToHex(mainFwBuff[i32 + i]);
                                temp = temp2;
                            }

                            log(5, "FW buffer after encryption: " + temp);

                            i32 += 128;
                        }
                    }
                    if (mfuState == MFU_STATE.START_FW_UPDATE)
                    {
                        // Read the next sector pointer from the AUD data.
                        actSect = IpacsProtocolRoutines.btoiBuff(audData, 14, 4);
                        log(1, "Reading next sector pointer: " + actSect);

                        mfuState = MFU_STATE.PROCESS_FW_UPDATE;
                    }
                    break;

                case PROCESS_FW_UPDATE:
                    // Here the main part of the firmware update transfer takes place.
                    {
                        offs = actSect * 128;

                        // The CFLASH record goes to sector 0 only after every other sector is
                        // done, so the record is present only once the whole image has been
                        // transferred. It holds a fixed 4-byte marker, then the last data sector
                        // (bytes 4-5), the seed (6), CSUM32 (7-10), HW and SW type low byte first
                        // (32-35), and 0xFE at byte 42 in legacy mode. Every other byte stays
                        // 0xFF.
                        if ((actSect >= sectorsForFirmware) || (offs >= maxCfgBytes32))
                        {
                            // All done...
                            log(0, "Firmware transfer completed.");
                            
                            // Write CFLASH restart info as the very last operation.

                            for (i32 = 0; i32 < 43; i32++)
                            {
                                data[i32] = (byte)0xFF; // Fill up rest of buffer.
                            }

                            data[0] = (byte)0x98;
                            data[1] = 4;
                            data[2] = 0x12;
                            data[3] = (byte)0x96;
                            IpacsProtocolRoutines.itobBuff(data, 4, lastDataSector, 2); // Store last data sector position.
                            data[6] = (byte)(seed & 0xFF); // The seed used for flash content encoding.
                            IpacsProtocolRoutines.itobBuff(data, 7, csum32, 4); // CSUM32.

                            data[32] = (byte)(qualInfo.hwTypeMain & 0xFF);
                            data[33] = (byte)((qualInfo.hwTypeMain >> 8) & 0xFF);
                            data[34] = (byte)(qualInfo.swTypeMain & 0xFF);
                            data[35] = (byte)((qualInfo.swTypeMain >> 8) & 0xFF);
                            
                            if (csum16LegacyBugMode)
                            {
                                data[42] = (byte)0xFE;
                            }

                            // Write the CFLASH data to sector 0.
                            log(0, "Writing CFLASH area to sector 0...");
                            log(1, "Enabling write protection after write to sector 0.");
                            flags1 = 5;
                            flags2 = 16;

                            // ack 4 means the link is lost. It goes straight to ERROR, because
                            // ABORT_AUD could not write to the target anyway.
                            ack = targetWriteMemBlock(ipacsTcl, 2, flags1, flags2, 0, 43, data, 0, true, 4);

                            if (ack == 0)
                            {
                                mfuState = MFU_STATE.INIT_TARGET_RESET;
                            }
                            else if (ack == 4)
                            {
                                // Lost link to target. Just bail out.
                                log(0, "Connection lost when writing CFLASH sector 0. Bailing out.");
                                audErrorCode = 62;
                                mfuState = MFU_STATE.ERROR;
                            }
                            else
                            {
                                // Error along the way.
                                log(0, "Error when writing CFLASH sector 0. Aborting AUD session.");
                                audErrorCode = 62;
                                mfuState = MFU_STATE.ABORT_AUD;
                            }

                            break;
                        }

                        // Process next sector.
                        flags1 = 5;
                        flags2 = 0x00;
                        if (sectorEraseSize > 0)
                        {
                            // A sector is erased only when its byte offset starts an erase unit.
                            // For example, with an erase size of 4096 that is every 32nd sector
                            // (offs 0, 4096, 8192, ...).
                            if ((offs % sectorEraseSize) == 0)
                            {
                                log(1, "Erasing at sector: " + actSect);
                                flags2 |= 0x03; // Erase sector or block before writing contents.
                            }
                        }
                        else
                        {
                            log(0, "Error: No sector erase size supplied for target Data Flash1 memory device. Aborting AUD session.");
                            audErrorCode = 62;
                            mfuState = MFU_STATE.ABORT_AUD;
                        }

                        if (mfuState == MFU_STATE.PROCESS_FW_UPDATE)
                        {
                            if (actSect <= lastDataSector)
                            {
                                log(0, "Main FW update: programming sector: " + actSect);
                            }
                            else
                            {
                                log(1, "Main FW update: empty sector: " + actSect + ". Skipping unnecessary write.");
                            }

                            if (actSect == 0)
                            {
                                // Sector 0 only holds the CFLASH data, which is written last.
                                log(1, "Removing write protection at sector: " + actSect);
                                flags2 |= 0x08;
                                // Sector 0 gets no data here, only the flags to remove write
                                // protection and erase. Its content is written last as the CFLASH
                                // record.
                                ack = targetWriteMemBlock(ipacsTcl, 2, 0, flags2, 0, 0, mainFwBuff, 0, true, 4);
                            }
                            else if (actSect <= lastDataSector)
                            {
                                // Sector n holds buffer bytes starting at (n - 1) * 128, because
                                // sector 0 is kept for the CFLASH record. For example, sector 5
                                // has offs 640 and takes buffer bytes 512 to 639.
                                ack = targetWriteMemBlock(ipacsTcl, 2, flags1, flags2, offs, 128, mainFwBuff, offs - 128, true, 4);
                            }
                            else if ((flags2 & 0x1F) > 0)
                            {
                                // Empty sector: erase only, no data written.
                                ack = targetWriteMemBlock(ipacsTcl, 2, 0, flags2, offs, 0, mainFwBuff, offs - 128, true, 4);
                            }

                            if (ack == 0)
                            {
                                actSect++;

                                // Store next sector every 16 sectors in EEPROM.
                                if (((actSect <= lastDataSector) && (actSect % 16) == 0) || (actSect >= sectorsForFirmware))
                                {
                                    log(0, "Main FW update: saving next sector pointer: " + actSect);
                                    IpacsProtocolRoutines.itobBuff(data, 0, actSect, 4);
                                    ack = targetWriteEE(ipacsTcl, 398, 4, data, 0);
                                    if (ack != 0)
                                    {
                                        log(0, "Error when storing next sector pointer. Aborting AUD session.");
                                        audErrorCode = 62;
                                        mfuState = MFU_STATE.ABORT_AUD;
                                    }
                                }
                            }
                            else if (ack == 4)
                            {
                                // Lost link to target. Just bail out.
                                log(0, "Connection lost when writing sector: " + actSect + ". Bailing out.");
                                audErrorCode = 62;
                                mfuState = MFU_STATE.ERROR;
                            }
                            else
                            {
                                // Error along the way.
                                log(0, "Error when writing sector: " + actSect + ". Aborting AUD session.");
                                audErrorCode = 62;
                                mfuState = MFU_STATE.ABORT_AUD;
                            }
                        }
                        break;
                    }

                case INIT_TARGET_RESET:
                    log(2, "Initializing for target reset...");

                    // Mode 6 is one of the values CHECK_AUD_STATUS treats as an ongoing internal
                    // AUD operation, so later calls skip the target while it holds that mode.
                    data[0] = 6;
                    ack = targetWriteEE(ipacsTcl, 384, 1, data, 0);
                    if (ack == 0)
                    {
                        log(0, "Successfully initialized target reset. AUD operation ends.");

                        tmp = sDurationTimerGet();
                        // The timer value is treated as seconds. For example, 125 is logged as 2m,
                        // 5s.
                        log(0, "Elapsed update time (this session): " + (tmp / 60) + "m, " + (tmp % 60) + "s.");

                        ack = 5;
                        mfuState = MFU_STATE.DONE;
                    }
                    else
                    {
                        log(0, "Failed to initialize target reset. AUD operation failed!");
                        mfuState = MFU_STATE.ERROR;
                    }
                    break;

                case ABORT_AUD:
                    log(0, "Aborting AUD session...");
                    
                    if (ack == 4)
                    {
                        log(0, "Connection to target lost. Abort failed!");
                    }
                    else
                    {
                        log(0, "Storing error code: " + audErrorCode);
                        
                        // The abort writes go into the AUD struct at 384: error code at 404 (384 +
                        // 20), CFG ID at 389 (384 + 5), attempt counter at 434 (384 + 50), and
                        // mode at 384 last. Each write runs only if the one before it succeeded.
                        // If the abort stops part way, the mode stays 4 with a zeroed CFG ID, and
                        // the CFG ID check on resume then forces a fresh start.
                        data[0] = (byte)audErrorCode;
                        ack = targetWriteEE(ipacsTcl, 404, 1, data, 0);
                        if (ack == 0)
                        {
                            log(1, "Erasing config ID...");
                            
                            for (i32 = 0; i32 < 4; i32++)
                            {
                                data[i32] = 0;
                            }
                            ack = targetWriteEE(ipacsTcl, 389, 4, data, 0); // CFG ID in the AUD struct.
                        }
                        if (ack == 0)
                        {
                            // Store attempt counter.
                            log(0, "Storing attempt counter: " + fwUpdateAttemptCtr);
                            data[0] = (byte)fwUpdateAttemptCtr;
                            ack = targetWriteEE(ipacsTcl, 434, 1, data, 0);
                        }
                        if (ack == 0)
                        {
                            log(1, "Setting IDLE mode.");
                            data[0] = 0;
                            ack = targetWriteEE(ipacsTcl, 384, 1, data, 0);
                        }
                    }
                    mfuState = MFU_STATE.ERROR;
                    break;

                case ERROR:
                    log(0, "AUD operation failed! Error code: " + audErrorCode);
                    // Failures return 1 unless the link was lost (4).
                    if ((ack != 1) && (ack != 4))
                    {
                        ack = 1;
                    }
                    done = true;
                    break;

                default:
                    // DONE keeps 0 (no update run), 1, 4 and 5 (transfer finished and reset
                    // requested). Any other value becomes 1.
                    if ((ack != 0) && (ack != 1) && (ack != 5) && (ack != 4))
                    {
                        ack = 1;
                    }
                    done = true;
                    break;
            }
        }
        
        // A session stopped from outside always reports 1, even if the last step succeeded.
        if (!sessionRunning)
        {
            ack = 1;
        }
        
        return ack;
    }
    

    private enum AFU_STATE
    {
        INIT,
        CHECK_AUD_STATUS,
        INITIATE_FW_UPDATE,
	   	RESUME_FW_UPDATE,
		START_FW_UPDATE,
		PROCESS_FW_UPDATE,
		INIT_CSUM_CALC,
		CHK_CSUM_CALC,
		WRITE_DONE,
		INIT_UPDATE_REPORT,
		ABORT_AUD,
        ERROR,
        DONE
    }

}
