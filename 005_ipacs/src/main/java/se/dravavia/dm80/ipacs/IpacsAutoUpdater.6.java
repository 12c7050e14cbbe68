package se.dravavia.dm80.ipacs;

import java.awt.event.ActionListener;
import se.dravavia.dm80.common.protocol.Protocol;

/**
 * Acts on AUD sessions; the log transfer below runs only while sessionRunning stays true, and a
 * user stop forces result 1.
 */
public class IpacsAutoUpdater implements ActionListener,
        Protocol {
    private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();
    private IpacsLogger log;
    private boolean sessionRunning;

    /**
     * NO_ACTION has no case of its own, so it reaches the default branch and ends the loop with
     * result still 0.
     */
    private enum LTF_STATE {
        INIT,
        GET_TARGET_INFO,
        READ_LOG_DATA,
        SAVE_LOG_DATA,
        UPDATE_LOG_PTR,
        ERROR,
        DONE,
        NO_ACTION
    }

    // Log transfer state machine: reads the log records from the target,
    // saves them to a file and updates the target's log tail pointers.
    private int processLogTransfer(IpacsTransmissionControlLayer ipacsTcl) {
        int result = 0;
        int address32 = 0;
        int maxCfgBytes32 = 0;
        int logPtrId32 = 0;
        // These offsets are relative to each other: tail index = head index offset + 10 and tail
        // array = head index offset + 11, in both the legacy and the MFG layout (118/128/129 and
        // 284/294/295).
        int log_Head_Record_Ptr_Index = 118;
        int log_Tail_Record_Ptr_Index = 128;
        int log_Tail_Record_Ptr_Array = 129;
        int recordCtr = 0;
        int logManyFunctions = 0;
        int logTempDisable = 0;
        int audMode = 0;
        int audType = 0;
        int headIndex = 0;
        int tailIndex = 0;
        int headPtr = 0;
        int tailPtr = 0;
        int oldTailIndex = 0;
        int oldTailPtrLSB = 0;
        int oldTailPtrMSB = 0;
        boolean allowMfgWrites = false;
        boolean done = false;
        // The ring holds 2048 records of 64 bytes, so the largest address is 2047*64 = 131008 and
        // the whole ring fills logBuffer exactly (2048*64 = 131072).
        int TOTAL_LOG_RECORDS = 2048;
        int LOG_RECORD_SIZE = 64;
        int LOG_RECORD_ID2 = 99;
        int LOG_RECORD_ID1 = 16;
        int LOG_RECORD_ID0 = 39;
        int LOG_PTR_VALID_ID = -1744563562;
        byte[] logBuffer = new byte[131072];
        int logSize = 0;
        byte[] data = new byte[16416];
        LTF_STATE ltfState = LTF_STATE.INIT;

        while(sessionRunning && !done) {
            switch (ltfState) {
                case INIT:
                    // Reset session duration timer
                    sDurationTimerSet(0);

                    ltfState = LTF_STATE.NO_ACTION;
                    if(qualInfo.logTransferEnabled) {
                        ltfState = LTF_STATE.GET_TARGET_INFO;
                    } else {
                        log(0, "No Log Transfer scheduled for the " +
                                "target. Skipping session.");
                    }
                    break;

                case GET_TARGET_INFO:
                    log(3, "Getting target info...");
                    // Get LogManyFunctions value:
                    result = targetReadMem(ipacsTcl, 1, 116, 2, data);
                    if (result != 0) {
                        log(0, "Failed to read log many functions. " +
                                "Bailing out.");
                        ltfState = LTF_STATE.ERROR;
                    }
                    // Each later step checks the state again, so the first failed read skips all
                    // remaining reads and goes straight to ERROR.
                    if (ltfState == LTF_STATE.GET_TARGET_INFO) {
                        logManyFunctions = IpacsProtocolRoutines.btoi(data[0]);
                        logTempDisable = IpacsProtocolRoutines.btoi(data[1]);
                        // Let's see if there is an ongoing AUD session:
                        result = targetReadMem(ipacsTcl, 1, 384, 1, data);
                        if (result != 0) {
                            log(0, "Failed to read Auto Updater " +
                                    "mode. Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }
                    if (ltfState == LTF_STATE.GET_TARGET_INFO) {
                        audMode = IpacsProtocolRoutines.btoi(data[0]);
                        // Get audType value:
                        result = targetReadMem(ipacsTcl, 1, 403, 1, data);
                        if (result != 0) {
                            log(0, "Failed to read AUD type. " +
                                    "Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }
                    if (ltfState == LTF_STATE.GET_TARGET_INFO) {
                        audType = IpacsProtocolRoutines.btoi(data[0]);
                        log(1, "Log Many Functions: " + logManyFunctions +
                                ", Log temp disable: " + logTempDisable +
                                ", Auto Updater mode: " + audMode +
                                ", AUD type: " + audType);
                        if((logManyFunctions & 0x01) == 0) {
                            log(0, "Note: Device logging " +
                                    "is disabled by LogManyFunctions.");
                        }
                        if(logTempDisable == 0) {
                            log(0, "Note: Device logging " +
                                    "is disabled by LogTempDisable.");
                        }
                        if((audMode != 0) && (audType == 1)) {
                            log(0, "Note: Device logging " +
                                    "is disabled by ongoing AUD Main FW update" +
                                    " session.");
                        }
                    }

                    // Get Data Flash 1 configuration from CONFIG:
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        result = readConfigInfo(ipacsTcl, 2, data);
                        if (result != 0) {
                            ltfState = LTF_STATE.ERROR;
                        }
                    }

                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        int targetChipType = IpacsProtocolRoutines.btoi(data[0]);
                        log(1, "Data Flash 1 chip type " +
                                "reported by target: " + targetChipType);
                        maxCfgBytes32 = IpacsProtocolRoutines.btoiBuff(data, 1, 4);
                        log(1, "Data Flash1 memory size " +
                                "reported by target: 0x" +
                                IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4));
                    }

                    // Get log pointer valid ID:
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        result = targetReadMem(ipacsTcl, 1, 280, 4, data);
                        if (result != 0) {
                            log(0, "Failed to read log ptr valid ID. " +
                                    "Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }

                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        logPtrId32 = IpacsProtocolRoutines.btoiBuff(data, 0, 4);
                        log(2, "Log pointer ID in target: 0x" +
                                IpacsProtocolRoutines.intToHex(logPtrId32, 4));
                        // Compared as a 32-bit int read from 4 bytes; any other value falls back
                        // to the legacy pointer area.
                        if(logPtrId32 == LOG_PTR_VALID_ID) {
                            log(0, "Valid log pointer ID found in " +
                                    "target MFG area. Using log pointers from MFG area.");
                            allowMfgWrites = true;
                            // Set values:
                            log_Head_Record_Ptr_Index = 284;
                            log_Tail_Record_Ptr_Index = 294;
                            log_Tail_Record_Ptr_Array = 295;
                        } else {
                            log(0, "Invalid log pointer ID: 0x" +
                                    IpacsProtocolRoutines.intToHex(logPtrId32, 4) + " found in target MFG area. " +
                                    "Using log pointers from legacy area.");
                            allowMfgWrites = false;
                            // Set values:
                            log_Head_Record_Ptr_Index = 118;
                            log_Tail_Record_Ptr_Index = 128;
                            log_Tail_Record_Ptr_Array = 129;
                        }
                    }

                    // Get log head and tail indexes as well as the values
                    // of the pointer arrays.
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        // Start with reading the head index, head array and tail index:
                        result = targetReadMem(ipacsTcl, 1,
                                log_Head_Record_Ptr_Index, 20, data);
                        if (result != 0) {
                            log(0, "Failed to read head and tail indexes and " +
                                    "pointer arrays. Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        headIndex = IpacsProtocolRoutines.btoi(data[0]);
                        if(headIndex > 7) {
                            log(0, "Unitialized head index pointer: " +
                                    headIndex + ". No log data has been stored in " +
                                    "the device yet. Bailing out.");
                            ltfState = LTF_STATE.DONE;
                        }
                    }
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        // Pointers are stored LSB first at 1+index and MSB at 2+index. For
                        // example, bytes 0x34 and 0x01 give 0x134 = 308.
                        headPtr = IpacsProtocolRoutines.btoi(data[2+headIndex]);
                        headPtr = (headPtr << 8);
                        headPtr = headPtr | IpacsProtocolRoutines.btoi(data[1+headIndex]);
                        if(headPtr >= TOTAL_LOG_RECORDS) {
                            log(0, "Head pointer out of bounds: " +
                                    headPtr + ". No log data has been stored in the " +
                                    "device yet. Bailing out.");
                            ltfState = LTF_STATE.DONE;
                        }
                    }
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        tailIndex = IpacsProtocolRoutines.btoi(data[10]); // Tail_Record_Ptr_Index
                        // The raw value is kept, so a reset to 0 below makes tailIndex differ from
                        // it and index 0 is written back in UPDATE_LOG_PTR.
                        oldTailIndex = tailIndex;
                        if(tailIndex > 7) {
                            log(0, "Unitialized tail index pointer: " +
                                    tailIndex + ". No log data has been read from " +
                                    "the device yet. Initializing pointer to 0.");
                            tailIndex = 0;
                        }
                        // The old bytes are kept as read even if tailPtr is reset to 0 below, so
                        // the reset value is written back when it differs.
                        oldTailPtrMSB = IpacsProtocolRoutines.btoi(data[12+tailIndex]);
                        tailPtr = oldTailPtrMSB;
                        tailPtr = (tailPtr << 8);
                        oldTailPtrLSB = IpacsProtocolRoutines.btoi(data[11+tailIndex]);
                        tailPtr = tailPtr | oldTailPtrLSB;
                        if(tailPtr >= TOTAL_LOG_RECORDS) {
                            log(0, "Tail pointer out of bounds: " +
                                    tailPtr + ". No log data has been read from " +
                                    "the device yet. Initializing pointer to 0.");
                            tailPtr = 0;
                        }
                        // Show values:
                        log(1, "Head index: " + headIndex +
                                ", Head pointer: " + headPtr +
                                ", Tail index: " + tailIndex +
                                ", Tail pointer: " + tailPtr);
                    }

                    // No errors occurred:
                    if(ltfState == LTF_STATE.GET_TARGET_INFO) {
                        ltfState = LTF_STATE.READ_LOG_DATA;
                    }
                    break;

                case READ_LOG_DATA:
                    // Download log data -- end read operation if head
                    // and tail equals:
                    if(tailPtr == headPtr) {
                        // No more data to read --> change state
                        log(0, "Number of valid log records downloaded: " +
                                recordCtr);
                        ltfState = LTF_STATE.SAVE_LOG_DATA;
                        break;
                    }

                    // Read record data:
                    address32 = tailPtr*LOG_RECORD_SIZE;
                    log(2, "Reading log data at address: " + address32);
                    result = targetReadMem(ipacsTcl, 2, address32, LOG_RECORD_SIZE, data);
                    if (result == 0) {
                        for(int i=0; i<LOG_RECORD_SIZE; i++) {
                            log(0, "logData["+i+"]=" + IpacsProtocolRoutines.btoi(data[i]));
                        }
                        // Make a small check that the first three bytes
                        // of logData are 0x63,0x10,0x27.
                        if( (IpacsProtocolRoutines.btoi(data[0]) == LOG_RECORD_ID2) &&
                                (IpacsProtocolRoutines.btoi(data[1]) == LOG_RECORD_ID1) &&
                                (IpacsProtocolRoutines.btoi(data[2]) == LOG_RECORD_ID0) ) {
                            // Send log buffer info to console:
                            int recIndex = IpacsProtocolRoutines.btoi(data[9]);
                            // The record index is MSB first (byte 9, then byte 10), the reverse of
                            // the pointer byte order.
                            recIndex = (recIndex << 8);
                            recIndex = recIndex | IpacsProtocolRoutines.btoi(data[10]);
                            if(recIndex == 0xFFFF) {
                                // Invalid record index:
                                log(0, "Found valid log record at address: " + address32
                                    + ", no valid record index.");
                            } else {
                                // Valid record index:
                                log(0, "Found valid log record at address: " + address32
                                    + ", record index: " + recIndex);
                            }
                            // Log record is OK, let's store it:
                            recordCtr++;
                            // Turns an overrun into ERROR instead of an
                            // ArrayIndexOutOfBoundsException.
                            if(logSize + LOG_RECORD_SIZE > logBuffer.length) {
                                log(0, "Error - attempt writing outside log buffer. " +
                                        "Attempted length: " + (logSize + LOG_RECORD_SIZE));
                                ltfState = LTF_STATE.ERROR;
                            } else {
                                for(int i=0; i<LOG_RECORD_SIZE; i++) {
                                    logBuffer[logSize++] = data[i];
                                }
                            }
                        } else {
                            // Invalid log data found, send warning:
                            log(0, "Invalid log record found at address: " + address32
                                    + ". Skipping record.");
                            for(int i=0; i<LOG_RECORD_SIZE; i++) {
                                log(0, "logData["+i+"]=" + IpacsProtocolRoutines.btoi(data[i]));
                            }
                        }
                    } else {
                        log(0, "Error when reading log data at address: " + address32 + ".");
                        ltfState = LTF_STATE.ERROR;
                    }
                    // Update tail pointer for next read attempt:
                    tailPtr++;
                    // Check if we need to reset tail (and/or index)
                    // pointers:
                    if (tailPtr >= TOTAL_LOG_RECORDS) {
                        tailPtr = 0;
                        tailIndex++;
                        if(tailIndex > 7) {
                            tailIndex = 0;
                        }
                        log(1, "Tail pointer wrap around. " +
                                "Using next tail index: " + tailIndex);
                    }
                    break;

                case SAVE_LOG_DATA:
                    log(3, "Saving log data to file...");
                    // Only logSize bytes are written, so skipped records leave no gaps in the
                    // file.
                    result = saveBuffToBinFile(qualInfo.logTransferFile,
                            logBuffer, logSize);
                    if (result == 0) {
                        ltfState = LTF_STATE.UPDATE_LOG_PTR;
                    } else {
                        log(0, "Failed to save log data to file. " +
                            "Bailing out.");
                        ltfState = LTF_STATE.ERROR;
                    }
                    break;

                case UPDATE_LOG_PTR:
                    log(3, "Updating target log data pointers...");
                    // Write new tail index pointer to device if it has changed:
                    if( (ltfState == LTF_STATE.UPDATE_LOG_PTR) &&
                            (tailIndex != oldTailIndex) ) {
                        log(1, "Saving new tail index: " + tailIndex);
                        data[0] = (byte) tailIndex;
                        result = targetWriteEENoPostConfig(ipacsTcl, log_Tail_Record_Ptr_Index,
                                1, data, 0, allowMfgWrites);
                        if (result != 0) {
                            log(0, "Failed to write tail index. " +
                                    "Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }
                    // Write new tail pointer values to device if they have changed:
                    if( (ltfState == LTF_STATE.UPDATE_LOG_PTR) &&
                            ((tailPtr & 0xFF) != oldTailPtrLSB) ) {
                        log(1, "Saving new tail pointer LSB: " + (tailPtr & 0xFF));
                        data[0] = (byte) (tailPtr & 0xFF);
                        // The new pointer goes into the slot of the current tailIndex, LSB at
                        // array+index and MSB at the next address.
                        result = targetWriteEENoPostConfig(ipacsTcl,
                                log_Tail_Record_Ptr_Array + tailIndex, 1, data, 0, allowMfgWrites);
                        if (result != 0) {
                            log(0, "Failed to write tail pointer LSB. " +
                                    "Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }
                    if( (ltfState == LTF_STATE.UPDATE_LOG_PTR) &&
                            (((tailPtr >> 8) & 0xFF) != oldTailPtrMSB) ) {
                        log(1, "Saving new tail pointer MSB: " + ((tailPtr >> 8) & 0xFF));
                        data[0] = (byte) ((tailPtr >> 8) & 0xFF);
                        result = targetWriteEENoPostConfig(ipacsTcl,
                                log_Tail_Record_Ptr_Array + tailIndex + 1, 1, data, 0, allowMfgWrites);
                        if (result != 0) {
                            log(0, "Failed to write tail pointer MSB. " +
                                    "Bailing out.");
                            ltfState = LTF_STATE.ERROR;
                        }
                    }
                    // If a write fails part-way, bytes already written stay on the target.
                    if(ltfState == LTF_STATE.UPDATE_LOG_PTR) {
                        // No errors:
                        ltfState = LTF_STATE.DONE;
                    }
                    break;

                case ERROR:
                    log(0, "Log transfer failed! Bailing out.");
                    // Failures keep code 1 or 4 and anything else becomes 1, so an error never
                    // returns 0.
                    if((result != 1) && (result != 4)) {
                        result = 1;
                    }
                    done = true;
                    break;

                case DONE:
                    // DONE is also reached from GET_TARGET_INFO when the head is uninitialized or
                    // out of range, so those cases also return 5.
                    if(result == 0) {
                        log(0, "Log transfer terminated OK. AUD operation ends.");
                        int tmp = sDurationTimerGet();
                        // tmp is in seconds, so 125 prints as "2m, 5s."
                        log(0, "Elapsed update time (this session): " + (tmp/60) + "m, " + (tmp%60) + "s.");
                        result = 5;
                    } else {
                        log(0, "Log transfer terminated with errors. AUD operation failed!");
                    }
                    // Limits the returned code to 0, 1, 4 or 5.
                    if((result != 0) && (result != 1) && (result != 5) &&
                            (result != 4)) {
                        result = 1;
                    }
                    done = true;
                    break;

                default:
                    done = true;
                    break;
            }
        }
        // Overrides any result, including 5 from a finished transfer, when the session was stopped
        // during the loop.
        if(!sessionRunning) {
            // No matter what happened, the user has
            // terminated AUD in progress.
            result = 1;
        }

        return result;
    }

    private enum TEP_STATE {
        INIT,
        PREPARE_TELEPROG,
        PREPARE_READ,
        TELEPROG_READ,
        TELEPROG_SAVE,
        PREPARE_WRITE,
        TELEPROG_WRITE,
        WRITE_POSTPROCESSING,
        ERROR,
        DONE,
        NO_ACTION,
        WRITE_POSTPROCESSING_READ_WRITE
    }

}
