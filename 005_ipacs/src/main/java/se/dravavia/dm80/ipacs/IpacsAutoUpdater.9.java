package se.dravavia.dm80.ipacs;

import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import se.dravavia.dm80.common.protocol.Protocol;

/**
 * Master-side requests to a remote node over the ipacs tcl layer: info, session control, logon,
 * boot control, checksum, config info and memory read/write. Each helper returns 0 on success and
 * a small result code otherwise. Replies are read from the master rx buffer, with the status at
 * byte 13 and the payload from byte 14.
 */
public class IpacsAutoUpdater implements ActionListener, Protocol
    {
    private IpacsLogger log;                        // logging object
    /**
     * The block read and write loops check this before every block; when it is false they stop and
     * return 1.
     */
    private boolean sessionRunning;                 // shows that target session is running

    private BufferedInputStream in;                 // input file
    private FileInputStream fstream;
    private File f;

    /**
     * Frame length of the most recent read or write request. It is valid only right after the
     * block helper sets it.
     */
    private int dataLength;                         // target data length

    /*  ***  ********************************************************************************* */
    /*  ***  ****************************  * Tx/Rx routines *  ****************************** */
    /*  ***  ********************************************************************************* */

    /**
     * @brief Adjust resource profile level that shall be used to communicate with the remote node
     *        (target in update/diag master context). The function reads the highest profile level
     *        supported by target and compares it with requested level. If target supports equal
     *        or higher level than requested, then requested level will be used.<br>
     *        This routine promotes also ipacsTcl (target node resource profile), i.e. sets
     *        the node resource profile in the tcl layer before promoting the target.
     * @param ipacsTcl: reference to ipacs tcl interface object
     * @param requestedMaxLevel: resource profile level that shall be used to communicate
     *        with remote node, given as input parameter
     * @return 0 = Successfully set, or promotion skipped since level 0 is to be used<br>
     *         otherwise the error code returned by targetReadGenInfo() or targetSessionControl()<br>
     */
    private int resourceLevelPromote(IpacsTransmissionControlLayer ipacsTcl, int requestedMaxLevel)
        {
        int result = 0;
        byte buff[];
        int resLevel = 0;

        /* Read max resource profile information from target... */
        buff = new byte[10];
        // Parameter 1 is read into a 10-byte buffer, and byte 0 is taken as the maximum profile
        // level. If the reply carries no payload, byte 0 stays 0 from the new array and promotion
        // is skipped.
        result = targetReadGenInfo(ipacsTcl, 1, buff);
        if (result == 0)
            {
            resLevel = IpacsProtocolRoutines.btoi(buff[0]);
            String resInfo = "Max resource profile support: " + resLevel;
            log(1, "Received general info: " + resInfo);
            }

        /* ...and promote if supported by target. */
        if (result == 0)
            {
            /* Do not use a higher level than requested */
            if (resLevel > requestedMaxLevel)
                {
                /* If target supports higher level than requested, promote to requested level */
                resLevel = requestedMaxLevel;
                }

            // The level used is the smaller of the target maximum and the request. Target 3 with
            // request 2 gives 2; target 1 with request 2 gives 1. A zero or negative request skips
            // promotion and returns 0.
            if (resLevel > 0)
                {
                /* Promote resource profile level in ipacs tcl-layer and target node */
                log(1, "Promoting target node resource profile to level: " + resLevel);
                // The tcl layer is set before the target is told. If the session control command
                // then fails, the tcl layer keeps resLevel and that command's error code is
                // returned.
                ipacsTcl.setNodeResourceProfile(resLevel);
                // Session control parameter 3 carries the level, sent as a single byte.
                result = targetSessionControl(ipacsTcl, 3, resLevel);
                }
            else
                {
                /* Target does not support any more than default resource profile level (0) */
                log(1, "Target node does not support more than default resource level " +
                        "or default resoruce level requested. Skipping promotion.");
                }

            }

        // A failed info read skips promotion and returns the read error unchanged.
        return (result);
        }

    /**
     * @brief Read general info request from target.
     * @param ipacsTcl: reference to ipacs tcl interface object
     * @param param: ID of requested parameter.
     * @param dest: Pointer to destination buffer allocated by caller
     * @return 0 = Target info read successfully<br>
     *         1 = Error<br>
     *         2 = Unsupported request (target responded that requested info is not supported,
     *             or target is legacy node)<br>
     *         4 = Target is not responding<br>
     *         Result is received in destination buffer.
     */
    private int targetReadGenInfo(IpacsTransmissionControlLayer ipacsTcl, int param, byte[] dest)
    {
        int stat;
        int result;
        int tmp;
        int i;
        
        byte buff[];
        int len;                                    // data length (payload size)
        
        result = 1;         // default 1 = some error happaned

        /* Send GENINFO commont through ipacs routines */
        stat = ipacsTcl.commTarget(22, 1, param, 0, 0,
                243, 242, 0, 1000, 4, 1);

        // Here and in the other helpers, stat 1 means a reply was received, 2 means the target
        // answered as a legacy node, and any other value means no response. The read and write
        // block helpers also map stat 3 to not logged on.
        if (stat == 1)
            {
            // The reply status is at byte 13 and the payload starts at 14. len is the payload size
            // reported by the tcl layer.
            buff = ipacsTcl.getMasterRxBuffer();
            len = ipacsTcl.getMasterRxDataSize();

            /* Parse the answer */
            if (len > dest.length)
                {
                // An oversized payload is refused whole, not truncated, and dest is left
                // untouched. A zero-length payload also leaves dest untouched but returns 0.
                log(0,
                    "targetReadGenInfo(): Received more data (" + len +
                    ") than buffer can handle (" + dest.length + "). Requested parameter is: " + param + ". Bailing out.");
                result = 1;
                }
            else
                {
                tmp = IpacsProtocolRoutines.btoi(buff[13]);
                if (tmp == 0)
                    {
                    /* OK has been sent back from target, copy info */
                    for (i = 0; i < len; i++)
                        {
                        dest[i] = buff[14+i];
                        }
                    result = 0;
                    }
                else
                if (tmp == 1)
                    {
                    log(1,
                        "targetReadGenInfo(): Unsupported request type: " + param);
                    result = 2;
                    }
                else
                    {
                    log(0,
                        "targetReadGenInfo(): Info request failed. Error code: " + tmp);
                    result = 1;
                    }
                }
            }
        else
        if (stat == 2)
            {
            /* Something is wrong. Maybe target does not support this new command. */
            log(0,
                "targetReadGenInfo(): Info request failed. Target is legacy node.");
            result = 2;
            }
        else
            {
            log(0,
                "targetReadGenInfo(): Info request failed. Target is not responding.");
            result = 4;
            }

        return(result);
        }
    
    /**
     * @brief Enter a target session control command
     * @param ipacsTcl : reference to ipacs tcl interface object
     * @param param : parameter to set.<br>
     * @param value : value of parameter.
     * @return 0 = Command executed successfully<br>
     *         1 = Error<br>
     *         2 = Target is legacy node, command not implemented<br>
     *         4 = Target is not responding<br>
     *         6 = Target responded with error status 1<br>
     *         7 = Target responded with error status 2<br>
     */
    private int targetSessionControl(IpacsTransmissionControlLayer ipacsTcl, int param, int value)
        {
        int result;
        int stat;
        int tmp;

        byte buff[];
        byte data[];                                // buff to send data from

        result = 1;         // default 1 = some error happaned

        data = new byte[2];         // length 2 (parameter, value)

        log(2,
            "targetSessionControl(): Setting parameter: " + param + " to value: " + value);

        // Both bytes keep only their low 8 bits. For example, a value of 300 is sent as 44.
        data[0] = (byte)param;
        data[1] = (byte)value;
        

        /* Send SESSION CONTROL commont through ipacs routines */
        stat = ipacsTcl.commTargetBuff(14, 2, data,
                243, 242, 0, 1000, 4, 1);

        if (stat == 1)
            {
            buff = ipacsTcl.getMasterRxBuffer();
            
            /* Parse the answer */
            tmp = IpacsProtocolRoutines.btoi(buff[13]);
            if (tmp == 0)
                {
                /* OK has been sent back from target */
                result = 0;
                }
            else
                {
                // Target status 1 maps to 6, status 2 maps to 7, and any other nonzero status maps
                // to 1.
                if (tmp == 1)
                    {
                    result = 6;
                    }
                else
                if (tmp == 2)
                    {
                    result = 7;
                    }
                else
                    {
                    result = 1;
                    }
                if (tmp != 0)
                    {
                    log(1,
                        "targetSessionControl(): Setting parameter: " + param + " to value: " + value
                        + " failed. Error status: " + tmp);
                    }
                }
            }
        else
        if (stat == 2)
            {
            /* Something is wrong. Maybe target does not support this new command. */
            log(0,
                "targetSessionControl(): Session control command not implemented in target. Target is legacy node.");
                result = 2;
            }
        else
            {
            log(0,
                "targetSessionControl(): Session set up failed. No or incorrect response from target.");
            result = 4;
            }

        return(result);
        }
    
    
    /**
     * @brief Logon to target with pw
     * @param ipacsTcl: ipacs layer object
     * @param pw: pw reference, at most 12 characters are sent
     * @param authLevel: authentication level
     * @return 0 = Successful logon<br>
     *         1 = Error<br>
     *         2 = Legacy node, not supported<br>
     *         3 = Logon failed due to wrong password<br>
     *         4 = Target is not responding<br>
     */
    private int authLogon(IpacsTransmissionControlLayer ipacsTcl, String pw, int authLevel)
        {
        int result;
        int stat;
        int tmp;
        char ch;

        byte buff[];
        byte data[];
        
        result = 1;         // default 1 = some error happaned

        data = new byte[16416];

        tmp = pw.length();      // tmp = number of characters in pw
        // Characters past the twelfth are dropped before sending, so two passwords that share
        // their first 12 characters send identical data.
        if (tmp > 12)
            {
            tmp = 12;
            }

        int i;

        for (i = 0; i < tmp; i++)           // prepare data to send (password+0+level)
            {
            ch = pw.charAt(i);
            // Each char keeps only its low 8 bits. For example, U+0141 is sent as 0x41.
            data[i] = (byte)ch;
            }

        // The payload is a fixed 13 bytes: up to 12 password characters from index 0, zero fill
        // after them from the new array, and the level at 12. A 12-character password fills 0..11,
        // and the zero written at index 12 is replaced by the level byte.
        data[i] = 0;
        data[12] = (byte)authLevel;            // level

        /* Send AUTH LOGON request through ipacs routines */
        stat = ipacsTcl.commTargetBuff(13,
                13, data,
                243, 242, 0, 1000, 4, 1);

        if (stat == 1)
            {
            buff = ipacsTcl.getMasterRxBuffer();
            
            /* Parse the answer */
            tmp = IpacsProtocolRoutines.btoi(buff[13]);
            // Any nonzero status is reported as a wrong password (3), whatever its value.
            if (tmp == 0)
                {
                /* OK has been sent back from target */
                log(2,
                    "authLogon(): Successfully logged on to target on channel: "
                    + ipacsTcl.getChannel() + " at level: " + authLevel);
                result = 0;
                }
            else
                {
                /* Logon refused by target */
                log(0,
                    "authLogon(): Logon to target failed. Incorrect password.");
                result = 3;
                }
            }
        else
        if (stat == 2)
            {
            /* Something is wrong. Maybe target does not support this new command. */
            log(0,
                "authLogon(): Logon to target failed. Other node is legacy node.");
                result = 2;
            }
        else
            {
            log(0,
                "authLogon(): Logon to target failed. Target is not responding.");
            result = 4;
            }

        return(result);
        }
    
    /**
     * @brief Execute boot control command towards target.
     * @param ipacsTcl : reference to ipacs tcl interface object
     * @param subCmd: Boot control sub command
     * @param value: Value, valid only for some boot control sub command, 0 otherwise
     * @param status: int[] result codes received from target.<br>
     *              Array must be allocated by calling routine.<br>
     *              Sub command 0 stores 2 result codes, sub command 3 stores 1 result code.
     * @return 0 = Command executed successfully. Values existing in response are copied to status.<br>
     *         1 = Error<br>
     *         2 = Other node is legacy node<br>
     *         4 = Target is not responding<br>
     *         6 = Unsupported sub command<br>
     */
    private int bootControl(IpacsTransmissionControlLayer ipacsTcl, int subCmd, int value, int status[])
        {
        int result;
        int stat;
        int tmp;
        int tmp2;
        String bootAreaInfo;

        byte buff[];
        byte data[];
        
        result = 1;
        
        data = new byte[16416];
        
        // The payload is a fixed 3 bytes: sub command, the constant 1, and the value.
        data[0] = (byte)subCmd;
        data[1] = (byte)1;
        data[2] = (byte)value;

        /* Send BOOT CONTROL request through ipacs routines */
        /* anropa kommando */
        stat = ipacsTcl.commTargetBuff(70,
                3, data,
                243, 242, 0, 1000, 4, 1);

        if (stat == 1)
            {
            buff = ipacsTcl.getMasterRxBuffer();
            
            /* Parse the answer */
            tmp = IpacsProtocolRoutines.btoi(buff[13]);

            if (tmp == 0)
                {
                /* OK has been sent back from target */
                /* Fill up status array with booting options (onl for subcommand get */
                result = 0;
                log(1,
                    "bootControl(): Boot control command:" + subCmd + " executed successfully.");
                // Result codes are copied only for sub commands 0 and 3. Other sub commands return
                // 0 and leave status untouched.
                if (subCmd == 0)
                    {
                    /* Get default options, i.e. expecting 2 result codes */
                    tmp2 = IpacsProtocolRoutines.btoi(buff[14]) & 1;    // Default boot option
                    bootAreaInfo = "Default boot area flag: " + tmp2 + " (0 = area 2, 1 = area 1)";
                    tmp2 = IpacsProtocolRoutines.btoi(buff[15]) & 1;    // Actual boot option
                    bootAreaInfo += " Actual boot area flag: " + tmp2 + " (0 = area 2, 1 = area 1)";
                    log(1,
                        "bootControl(): Received boot option info: " + bootAreaInfo);
                    
                    // The array size is checked only after the target has answered, so a short
                    // status array returns 1 even though the command ran. status receives the
                    // whole bytes, not just the bit 0 shown in the log.
                    if (status.length > 1)
                        {
                        status[0] = IpacsProtocolRoutines.btoi(buff[14]);
                        status[1] = IpacsProtocolRoutines.btoi(buff[15]);
                        }
                    else
                        {
                        log(0,
                            "bootControl(): Error - not enough space to store result codes.");
                        result = 1;
                        }
                    }
                else
                if (subCmd == 3)
                    {
                    /* Get power on status, i.e. expecting 1 result code */
                    tmp2 = IpacsProtocolRoutines.btoi(buff[14]);
                    log(1,
                        "bootControl(): Received power up status: " + tmp2);

                    if (status.length > 0)
                        {
                        status[0] = tmp2;
                        }
                    else
                        {
                        log(0,
                            "bootControl(): Error - not enough space to store result code.");
                        result = 1;
                        }
                    }
                }
            else
                {
                // Status 2 maps to 6; every other nonzero status maps to 1.
                if (tmp == 2)
                    {
                    log(0,
                        "bootControl(): Boot control command failed. Target does not support supplied sub command: " + subCmd);
                    result = 6;
                    }
                else
                    {
                    log(0,
                        "bootControl(): Boot control command failed. Error code: " + tmp);
                    result = 1;
                    }
                }
            }
        else
            {
            if (stat == 2)
                {
                /* Something is wrong. Maybe target does not support this new command. */
                log(0,
                    "bootControl(): Boot control command failed. Other node is legacy node.");
                result = 2;         // not supported command
                }
            else
                {
                log(0,
                    "bootControl(): Boot control command failed. Target is not responding.");
                result = 4;      // no response from target
                }
            }

        return(result);
        }
    
    /**
     * @brief Send a checksum calculation command to target
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param startAddress : start address for calculation
     * @param blockSize : block size for calculation
     * @param dBuff : Destination buffer for result.
     *        Checksum status from target (1 byte) and calculated checksum (4 byte)
     * @param startMode : if start = true, then initiate checksum calculation<br>
     *        if false then return checksum result<br>
     * @return 0 = Checksum calculated and available in destination buffer<br>
     *         1 = Error<br>
     *         2 = Target is legacy node, command not implemented<br>
     *         4 = Target is not responding<br>
     */
    private int targetCsumCalc(IpacsTransmissionControlLayer ipacsTcl,
            int startAddress, int blockSize, byte dBuff[], boolean startMode)
        {
        int result;
        byte data[];
        int stat;
        int tmp;
        int i;
        
        byte buff[];

        result = 1;         // default 1 = some error happaned
        data = new byte[10];
        
        if (startMode)
            {
            log(4,
                "targetCsumCalc(): Initalizing for checksum calculation in remote node. " +
                "Start address: " + startAddress + ". Block size: " + blockSize);
            }
        else
            {
            log(4,
                "targetCsumCalc(): Requesting checksum calculation status from remote node.");
            }
        
        
        // The payload is 10 bytes: the constant 4 at 0, the mode at 1 (1 starts, 2 queries), the
        // address in 2..5 and the block size in 6..9.
        data[0] = 4;
        
        /* Start calculation or request its status */
        if (startMode)
            {
            data[1] = 1;
            }
        else
            {
            data[1] = 2;
            }

        /* store addr  and size */
        IpacsProtocolRoutines.itobBuff(data, 2, startAddress, 4);
        IpacsProtocolRoutines.itobBuff(data, 6, blockSize, 4);
        
        /* Send CALC CSUM request through ipacs routines */
        stat = ipacsTcl.commTargetBuff(66,
                10, data,
                243, 242, 0, 1000, 4, 1);
        
        if (stat == 1)
            {
            buff = ipacsTcl.getMasterRxBuffer();
            
            /* Parse the answer */
            tmp = IpacsProtocolRoutines.btoi(buff[13]);
            if (tmp == 0)
                {
                /* OK has been sent back from target, copy info */
                if (dBuff.length < 5)
                    {
                    // The buffer size is checked only after the target has accepted the command. A
                    // start request with a short buffer still starts the calculation but returns
                    // 1.
                    log(0,
                        "targetCsumCalc(): Insufficient destination buffer size: " + dBuff.length);
                    result = 1;
                    }
                else
                    {
                    if (startMode == false)
                        {
                        log(4,
                            "targetCsumCalc(): Checksum calculation status: " +
                            IpacsProtocolRoutines.btoi(buff[14]));
                        }
                    // Five bytes are copied in both modes: a status byte and then the 4-byte
                    // checksum.
                    for (i = 0; i < 5; i++)
                        {
                        dBuff[i] = buff[14+i];
                        }
                    result = 0;
                    }
                }
            else
                {
                /* Other failure */
                log(1,
                    "targetCsumCalc(): Operation failed. Error status: " + tmp);
                result = 1;
                }
            }
        else
        if (stat == 2)
            {
            /* Something is wrong. Maybe target does not support this new command. */
            log(0,
                "targetCsumCalc(): Csum calc command not implemented in target. Target is legacy node.");
            result = 2;
            }
        else
            {
            log(0,
                "targetCsumCalc(): Csum calc operation failed. No or incorrect response from target.");
            result = 4;      // no response from target
            }

        return(result);
        }
    
    /**
     * @brief Send a config info read request
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param memArea : Memory area to read config info for
     * @param dBuff : Destination buffer for result, at least 5 bytes
     * @return 0 = Data read and available in destination buffer<br>
     *         1 = Error<br>
     *         2 = Other node is legacy node<br>
     *         4 = Target is not responding<br>
     */
    private int readConfigInfo(IpacsTransmissionControlLayer ipacsTcl,
            int memArea, byte dBuff[])
        {
        int result;
        int stat;
        int tmp;
        int i;
        byte buff[];

        result = 1;         // default 1 = some error happaned
        
        /* Send CONFIG INFO request through ipacs routines */
        stat = ipacsTcl.commTarget(60, 1, memArea, 0, 0,
                243, 242, 0, 1000, 4, 1);

        if (stat == 1)
            {
            buff = ipacsTcl.getMasterRxBuffer();

            /* Parse the answer */
            tmp = IpacsProtocolRoutines.btoi(buff[13]);
            // A nonzero status only logs, and result stays 1.
            if (tmp == 0)
                {
                /* OK has been sent back from target, copy info */
                if (dBuff.length < 5)
                    {
                    log(0,
                        "readConfigInfo(): Insufficient destination buffer size: " + dBuff.length);
                    result = 1;
                    }
                else
                    {
                    // Exactly five bytes are copied whatever the reply length; any extra room in
                    // dBuff is left as it was.
                    for (i = 0; i < 5; i++)
                        {
                        dBuff[i] = buff[14+i];
                        }
                    result = 0;
                    }
                }
            else
                {
                /* Other failure */
                log(0,
                    "readConfigInfo(): Config info request failed. Error code: " + tmp);
                }
            }
        else
        if (stat == 2)
            {
            /* Something is wrong. Maybe target does not support this new command. */
            log(0,
                "readConfigInfo(): Config info request failed. Other node is legacy node.");
            result = 2;
            }
        else
            {
            log(0,
                "readConfigInfo(): Config info request failed. Target is not responding.");
            result = 4;      // no response from target
            }

        return(result);
        }
    
    /**
     * @brief Read data from target node memory
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param destBuff : given as input parameter. Destination buffer to store result.
     *                   Buffer must be allocated by caller.
     * @param area : target memory area, given as input parameter
     * @param startAddress : start address in memory
     * @param readLength : number of bytes to read
     * @return result<br>
     *         0 = Read operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported read request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetReadMem(IpacsTransmissionControlLayer ipacsTcl, int area,
            int startAddress, int readLength, byte destBuff[])
        {
        int result;
        boolean done;
        int stat;
        int address;
        int readSize;

        result = 1;
        done = false;           // no reading done
        address = startAddress;

        // A readLength of 0 still sends one zero-length request before finishing with 0. destBuff
        // must hold readLength bytes.
        while (!done && sessionRunning)
            {
            // The block size is read again on every pass, so a profile change during the read
            // applies to the following blocks. For example, max 128 and readLength 300 give blocks
            // of 128, 128 and 44 at destBuff offsets 0, 128 and 256.
            readSize = ipacsTcl.getMaxDataRWsize();         // read in blocks
            if (readSize > readLength)                      // if last less than block size, read only to wanted addr
                {
                readSize = readLength;
                }

            stat = targetReadMemBlock(ipacsTcl, area, address, readSize,
                    destBuff, address - startAddress);

            // The first failing block stops the read. Bytes from earlier blocks stay in destBuff,
            // and its error code is returned.
            if (stat != 0)
                {
                result = stat;
                done = true;
                }
            else
                {
                address += readSize;
                readLength -= readSize;
                if (readLength == 0)
                    {
                    done = true;
                    result = 0;
                    }
                }
            }

        // A cleared session flag overrides any result, including a finished read.
        if (!sessionRunning)
            {
            result = 1;
            }

        return(result);
        }

    /**
     * @brief Read a data block from target memory. Block length must not exceed the maximum
     *        data RW size of the target node.
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param destBuff : given as input parameter. Destination buffer to store result.
     *                   Buffer must be allocated by caller. The returned data is stored in
     *                   the buffer from index "offset".
     * @param area : target memory area, given as input parameter
     * @param address : start address of block in target memory
     * @param readLength : number of bytes to read
     * @param offset : offset in destBuff where result is to be stored
     * @return result<br>
     *         0 = Read operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported read request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetReadMemBlock(IpacsTransmissionControlLayer ipacsTcl, int area,
            int address, int readLength, byte destBuff[], int offset)
        {
        int result;
        byte data[];
        
        int i;
        int stat;
        int tmp;
        
        byte buff[];

        result = 1;         // default 1 = some error happaned
        data = new byte[16416];

        log(2,
            "targetReadMemBlock(): Reading data block from area: " + area +
            " at address: " + address + " Read length: " + readLength +
            " Buffer offset: " + offset);
        
        // An oversized request leaves result at 1 and sends nothing.
        if (readLength > ipacsTcl.getMaxDataRWsize())
            {
            log(0,
                "targetReadMemBlock(): Attempt reading more data (" + readLength +
                ") than buffer can handle (" + ipacsTcl.getMaxDataRWsize() + "). Bailing out.");
            }
        else
            {
            // Read header layout: area at 0, address in bytes 1..4, length in 5..6, zeros in
            // 7..10.
            data[0] = (byte)area;                        // area
            IpacsProtocolRoutines.itobBuff(data, 1, address, 4);               // store address
            IpacsProtocolRoutines.itobBuff(data, 5, readLength, 2);            // store size

            data[7] = 0x00;
            data[8] = 0x00;
            data[9] = 0x00;
            data[10] = 0x00;
            // dataLength is a field shared with the write path. Each request sets it just before
            // sending.
            dataLength = 11;

            /* Send read request through ipacs routines */
            stat =ipacsTcl.commTargetBuff(61, dataLength,
                    data, 243, 242, 241, 3000, 4, 1);

            if (stat == 1)
                {
                buff = ipacsTcl.getMasterRxBuffer();
                
                tmp = IpacsProtocolRoutines.btoi(buff[13]);
                if (tmp == 0)
                    {
                    /* Copy received data into destination buffer */
                    for (i = 0; i < readLength; i++)
                        {
                        // destBuff must have room up to offset + readLength; the data comes from
                        // reply byte 14 onward.
                        destBuff[offset+i] = buff[14+i];
                        }
                    result = 0;
                    }
                else
                    {
                    /* Read faied, fill out the reason */
                    log(0,
                        "targetReadMemBlock(): Read operation failed. Error stat: " + tmp +
                        ". Error info: " + IpacsProtocolRoutines.btoi(buff[14]));
                    }
                }
            else
            if (stat == 2)
                {
                /* Something is wrong. Maybe target does not support this new command. */
                result = 2;
                log(0,
                    "targetReadMemBlock(): Read operation failed. Other node is legacy node.");
                }
            else
            if (stat == 3)
                {
                /* Not logged on */
                result = 3;
                log(0,
                    "targetReadMemBlock(): Read operation failed. Not logged on.");
                }
            else
                {
                /* No or corrupt answer, maybe disconnected */
                result = 4;      // no response from target
                log(0,
                    "targetReadMemBlock(): Read operation failed. Target is not responding.");
                }
            }

        return(result);
        }

    /**
     * @brief Write data into target config memory (area 1) without post configuration.
     *        Writes are done in blocks limited by the data read/write buffer size of the
     *        node in use.
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param srcBuff: given as input parameter. Source buffer where the data to write is stored.
     * @param startAddress: start address in memory, given as input parameter
     * @param writeLength : number of bytes to write
     * @param offset : offset in srcBuff where data to write is stored
     * @param allowMfgWrites : if set to true, then manufacturing page writes are enabled for config
     *        memory
     * @return result<br>
     *         0 = Write operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported write request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetWriteEENoPostConfig(IpacsTransmissionControlLayer ipacsTcl,
            int startAddress, int writeLength, byte srcBuff[], int offset, boolean allowMfgWrites)
        {
        int result;

        // Area 1 with no post configuration: each block gets flag 0x10 added, plus 2 when
        // manufacturing writes are allowed. The erase size 0 and FF elimination off have no effect
        // on area 1.
        result = targetWriteMemBlocks(ipacsTcl, 1,
                startAddress, writeLength, srcBuff, offset, 0, false, false, allowMfgWrites);

        return(result);
        }
    
    /**
     * @brief Write data into target config memory (area 1) with post configuration.
     *        Writes are done in blocks limited by the data read/write buffer size of the
     *        node in use.
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param srcBuff: given as input parameter. Source buffer where the data to write is stored.
     * @param startAddress: start address in memory, given as input parameter
     * @param writeLength : number of bytes to write
     * @param offset : offset in srcBuff where data to write is stored
     * @return result<br>
     *         0 = Write operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported write request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetWriteEE(IpacsTransmissionControlLayer ipacsTcl,
            int startAddress, int writeLength, byte srcBuff[], int offset)
        {
        int result;

        // Area 1 with post configuration and no manufacturing writes, so each block sends wrFlags1
        // = 5.
        result = targetWriteMemBlocks(ipacsTcl, 1,
                startAddress, writeLength, srcBuff, offset, 0, false, true, false);

        return(result);
        }

    /**
     * @brief Write data into target config memory (area 1) with manufacturing writes enabled.<br>
     *        Writes are done in blocks limited by the data read/write buffer size of the
     *        node in use.
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param writeLength : number of bytes to write
     * @param srcBuff: given as input parameter. Source buffer where the data to write is stored.
     * @param startAddress: start address in memory, given as input parameter
     * @param offset : offset in srcBuff where data to write is stored
     * @return result<br>
     *         0 = Write operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported write request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetWriteMfgEE(IpacsTransmissionControlLayer ipacsTcl,
            int startAddress, int writeLength, byte srcBuff[], int offset)
        {
        int result;

        // Area 1 with post configuration and manufacturing writes, so each block sends wrFlags1 =
        // 7.
        result = targetWriteMemBlocks(ipacsTcl, 1,
                startAddress, writeLength, srcBuff, offset, 0, false, true, true);

        return(result);
        }

    /**
     * @brief Write data into target flash.
     *        Writes are done in blocks limited by the data read/write buffer size of the
     *        node in use and by the flash sector boundaries.
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param area : Target flash area (2 or 4)
     * @param startAddress: start address in memory, given as input parameter
     * @param writeLength: number of bytes to write
     * @param srcBuff: given as input parameter. Source buffer where the data to write is stored.
     * @param offset: offset in srcBuff where data to write is stored
     * @param flashEraseSize: Flash erase block size
     * @param ffElim: FF elimination on/off
     * @return result<br>
     *         0 = Write operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported write request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     * @desc Writes are performed as follows:
     *        - Erase flash at each sector boundary
     *        - Disable write protection at first write
     *        - If at last block, then enable write protection
     *        - Write data
     */
    private int targetWriteFlash(IpacsTransmissionControlLayer ipacsTcl,
            int area, int startAddress, int writeLength, byte srcBuff[],
            int offset, int flashEraseSize, boolean ffElim)
        {
        int result;

        result = 1;
        
        /* Flash write can only be ordered for flash areas 2 and 4 */
        if ((area == 2) ||
            (area == 4))
            {
            // Areas other than 2 and 4 return 1 without contacting the target. The erase size and
            // FF elimination are passed on only for these two areas.
            result = targetWriteMemBlocks(ipacsTcl, area,
                    startAddress, writeLength, srcBuff, offset, flashEraseSize, ffElim,
                    false, false);
            }
        else
            {
            log(0,
                "targetWriteFlash(): Unsupported memory area requested: " + area + ". Bailing out.");
            }
      
        return(result);
        }

    /**
     * @brief Write data into target memory. Memory can be either config memory (area 1) or
     *        flash (area 2 or 4).<br>
     *        Writes are done in blocks limited by the data read/write buffer size of the
     *        node in use and, for flash, by the sector boundaries.<br>
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param area : target memory area
     * @param startAddress: start address in memory, given as input parameter
     * @param writeLength : number of bytes to write
     * @param srcBuff : given as input parameter. Source buffer where the data to write is stored.
     * @param offset : offset in buff where data to write is stored
     * @param flashEraseSize : flash sector erase size, used for flash writes only.
     * @param ffElim: FF elimination flag. Only used if writing to flash.
     *           If set to true then trailing FF:s are not written to flash
     * @param postConfig : if false, then flag 0x10 is set in wrFlags1
     * @param allowMfgWrites : enable manufacturing writes or not.
     * @return result<br>
     *         0 = Write operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported write request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetWriteMemBlocks(IpacsTransmissionControlLayer ipacsTcl,
            int area, int startAddress, int writeLength, byte srcBuff[], int offset,
            int flashEraseSize, boolean ffElim, boolean postConfig, boolean allowMfgWrites)
        {
        int result;
        boolean done;
        int stopAddress;
        int address;
        int wrFlags1;
        int wrFlags2;
        int stat;

        int writeSize;
        int writeSizeFlash;

        result = 1;
        done = false;
        address = startAddress;                     // next address to write to
        stopAddress = startAddress + writeLength;

        // Area 1 blocks are limited only by the read/write size of the current profile. Erase,
        // protection and FF elimination apply only to areas 2 and 4.
        if ((area == 1) ||
            (area == 2) ||
            (area == 4))
            {   
            while (!done && sessionRunning)
                {
                /* Reset local write flag and bytes to write */
                wrFlags1 = 5;                  // Default flags
                if (allowMfgWrites)
                    {
                    wrFlags1 = wrFlags1 | 2;     // allow manufacturing writes
                    }
                
                if (!postConfig)
                    {
                    wrFlags1 = wrFlags1 | 0x10;
                    }
                
                /* Reset remote map write flags flags */
                wrFlags2 = 0;

                writeSize = ipacsTcl.getMaxDataRWsize();
                log(3,
                    "targetWriteMemBlocks(): Initial writeSize for current resource profile: " + writeSize);
                    
                /* Limit writeSize to erase size */
                if ((area == 2) ||
                    (area == 4))
                    {
                    /* Writing to flash, do not write past the next sector boundary */
                    writeSizeFlash = flashEraseSize - (address & (flashEraseSize-1));
                    if (writeSize > writeSizeFlash)
                        {
                        writeSize = writeSizeFlash;
                        log(1,
                            "targetWriteMemBlocks(): Attempt writing more than needed for " +
                            "getting to the sector boundary. Limiting writeSize to: " +
                            writeSize);
                        }
                    }
                
                /* Limit writeSize to nbytes left to write */
                if (writeSize > writeLength)
                    {
                    writeSize = writeLength;
                    log(3,
                        "targetWriteMemBlocks(): Attempt writing more than requested. Limiting writeSize to: " + writeSize);
                    }

                /* Setup write flags for each block write */
                if ((area == 2) ||
                    (area == 4))
                    {
                    /* Disable write protection before first write */
                    if (address == startAddress)
                        {
                        log(2,
                            "targetWriteMemBlocks(): Disabling config memory write protection at address: " +
                            address);
                        wrFlags2 = wrFlags2 | 8;          // disable write protect flag
                        }

                    /* Enable write protection after last write */
                    if ((address + writeSize) >= stopAddress)
                        {
                        log(2,
                            "targetWriteMemBlocks(): Enabling config memory write protection at address: " +
                            address + " writeSize: " + writeSize);
                        wrFlags2 = wrFlags2 | 0x10;      // enable write protect flag
                        }

                    // With a zero erase size the loop ends before any block is sent and result
                    // stays 1. The boundary limit computed above is then never used.
                    if (flashEraseSize > 0)
                        {
                        /* Erase flash at start of each sector */
                        if ((address % flashEraseSize) == 0)
                            {
                            log(2,
                                "targetWriteMemBlocks(): Erasing at address: " +
                                address);
                            wrFlags2 = wrFlags2 | 3;
                            }
                        }
                    else
                        {
                        log(0,
                            "targetWriteMemBlocks(): Error: No sector erase size supplied" +
                            " for associated config memory device. Bailing out!");
                        
                        /* Stop without writing */
                        done = true;
                        }                    
                    } 

                if (!done)
                    {
                    stat = targetWriteMemBlock(ipacsTcl, area, wrFlags1, wrFlags2, address, writeSize,
                            srcBuff, address - startAddress + offset, ffElim, 4);

                    if (stat != 0)
                        {
                        result = stat;
                        done = true;
                        }
                    else
                        {
                        address += writeSize;
                        writeLength -= writeSize;
                        if (writeLength == 0)
                            {
                            done = true;
                            result = 0;
                            }
                        }
                    }
                
                }
            }
        else
            {
            log(0,
                "targetWriteMemBlocks(): Unsupported memory area requested: " + area + ". Bailing out.");
            }

        // A cleared session flag overrides any result, including a finished transfer. If the flag
        // is already false on entry, nothing is sent and 1 is returned.
        if (!sessionRunning)
            {
            result = 1;
            }

        return(result);
        }

    /**
     * @brief Write a data block into target memory
     * @param ipacsTcl : reference to ipacs tcl layer object
     * @param area : target memory area
     * @param wrFlags1 : first write flag byte
     * @param wrFlags2 : second write flag byte (erase/protection commands)
     * @param address : start address in memory
     * @param writeLength : number of bytes to write
     * @param srcBuff : source buffer where data to be written is stored.
     * @param offset : offset in srcBuff where data to write is stored
     * @param ffElim : if true, trailing FF:s are not written to flash areas (2 or 4)
     * @param resends : Number of resends used for resends for current data block
     * @return int result<br>
     *         0 = Write operation successfully completed<br>
     *         1 = Error<br>
     *         2 = Unsupported write request<br>
     *         3 = Not logged on<br>
     *         4 = Target is not responding<br>
     */
    private int targetWriteMemBlock(IpacsTransmissionControlLayer ipacsTcl, int area,
            int wrFlags1, int wrFlags2, int address, int writeLength, byte srcBuff[],
            int offset, boolean ffElim, int resends)
        {
        int result;
        byte data[];
        
        int i;
        int stat;
        int tmp;
        int bytesToWrite;
        int errAddr;
        
        byte buff[];

        result = 1;         // default 1 = some error happaned
        data = new byte[16416];

        log(3,
            "targetWriteMemBlock(): Writing data block to area: " + area +
            " at address: " + address + " Write length: " + writeLength +
            " Buffer offset: " + offset + " wrFlags1: " + wrFlags1 +
            " wrFlags2: " + wrFlags2);
        
        /* Do FF elimination if requested before sending */
        if (ffElim)
            {
            if ((area == 2) ||
                (area == 4))
                {
                /* Store initial nbytes to write for tmp */
                bytesToWrite = writeLength;
                
                /* Remove ffs from end */
                while ((writeLength > 0) &&
                        (IpacsProtocolRoutines.btoi(srcBuff[offset+writeLength-1]) == 255))
                    {
                    writeLength--;
                    }

                /* Calculate elimination length */
                tmp = bytesToWrite - writeLength;
                 
                /* Inform about elimination if it has taken place */
                if (tmp > 0)
                    {
                    log(3,
                            "targetWriteMemBlock(): FF elimination: " + tmp + " bytes. Bytes left to write: " + writeLength +
                            " Buffer base address: " + offset +
                            " target base address: " + address);
                    }
                }
            }
        
        // This check sees the length after FF elimination. An oversized block leaves result at 1
        // and sends nothing.
        if (writeLength > ipacsTcl.getMaxDataRWsize())
            {
            log(0,
                "targetWriteMemBlock(): Attempt writing more data (" + writeLength +
                ") than buffer can handle (" + ipacsTcl.getMaxDataRWsize() + "). Bailing out.");
            }
        else
            {
            // Write header layout: area at 0, address in bytes 1..4, length in 5..6, flag bytes at
            // 7 and 8, zeros through 15, payload from 16.
            data[0] = (byte)area;                        // area
            IpacsProtocolRoutines.itobBuff(data, 1, address, 4);               // store address
            IpacsProtocolRoutines.itobBuff(data, 5, writeLength, 2);           // store size
         
            // An empty write sends no wrFlags1, only the erase/protection byte.
            if (writeLength == 0)
                {
                data[7] = 0x00;
                }
            else
                {
                data[7] = (byte)wrFlags1;
                }
                
            data[8] = (byte)wrFlags2;
            data[9] = 0x00;
            data[10] = 0x00;
            data[11] = 0x00;
            data[12] = 0x00;
            data[13] = 0x00;
            data[14] = 0x00;
            data[15] = 0x00;

            /* Fill in data after header */
            for (i = 0; i < writeLength; i++)
                {
                data[16+i] = srcBuff[offset+i];
                }
                
            // The frame length is the 16-byte header plus the payload. A 200-byte block gives 216;
            // an empty write gives 16.
            dataLength = 16 + writeLength;

            // Mask 0x1f covers the erase bits (3), protection disable (8) and enable (0x10). If
            // any of them is set, an empty frame is still sent so the command reaches the target.
            // Otherwise a fully eliminated block is reported as written without any traffic.
            if ((writeLength <= 0) && ((wrFlags2 & 0x1f) <= 0))
                {
                /* Nothing to write and no other command than flags to handle, write can be skipped */
                log(4,
                    "targetWriteMemBlock(): Nothing to write and no erase/protection command." +
                    " Skipping write. Target address: " + address);
                result = 0;
                }
            else
                {
                if (writeLength == 0)
                    {
                    /* Nothing to write but erase/protection flags to send */
                    log(4,
                        "targetWriteMemBlock(): Nothing to write but erase/protection command: " + wrFlags2 +
                        ". Sending empty write at target address: " + address);
                    }
                /* Send write-request through ipacs routines */
                stat = ipacsTcl.commTargetBuff(62, dataLength,
                        data, 243, 242, 241, 3000, resends, 1);

                // Only stat 1 carries a reply. A nonzero status at byte 13 leaves result at 1, and
                // the error info is taken from byte 14.
                if (stat == 1)
                    {
                    buff = ipacsTcl.getMasterRxBuffer();
                    
                    /* Parse the answer */
                    tmp = IpacsProtocolRoutines.btoi(buff[13]);
                    if (tmp == 0)
                        {
                        /* OK has been sent back from target */
                        result = 0;
                        }
                    else
                        {
                        /* Failure, but successfully transmitted. Fill out reason */
                        log(0,
                            "targetWriteMemBlock(): Write failed. " +
                            "Error stat from target: " + tmp + ". Error info from target: " +
                            IpacsProtocolRoutines.btoi(buff[14]));
                        // Bit 0x40 in the error info means a mismatch report follows: address in
                        // bytes 15..18, device byte at 19, write buffer byte at 20.
                        if ((IpacsProtocolRoutines.btoi(buff[14])& 0x40) > 0)
                            {
                            errAddr = IpacsProtocolRoutines.btoiBuff(buff, 15, 4);
                            log(0,
                                    "targetWriteMemBlock(): First err at address: " + errAddr +
                                    " Data from device: " + IpacsProtocolRoutines.btoi(buff[19]) +
                                    " Data from write buffer: " + IpacsProtocolRoutines.btoi(buff[20]));
                            }
                        }
                    }
                else
                    {
                    if (stat == 2)
                        {
                        /* Something is wrong. Maybe target does not support this new command. */
                        result = 2;
                        log(0,
                            "targetWriteMemBlock(): Write operation failed. Other node is legacy node.");
                        }
                    else
                    if (stat == 3)
                        {
                        /* Not logged on */
                        result = 3;
                        log(0,
                            "targetWriteMemBlock(): Write operation failed. Not logged on.");
                        }
                    else
                        {
                        /* No or corrupt answer, maybe disconnected */
                        result = 4;      // no response from target
                        log(0,
                            "targetWriteMemBlock(): Write operation failed. Target is not responding.");
                        }
                    }
                }
            }

        return(result);
        }

    /**
     * @brief Opens the given input file for reading.
     * @param file_name: name of file to open
     * @return boolean : result of operation<br>
     *         true: file successfully opened<br>
     *         false: opening failed
     */
    private boolean openInputFile(String file_name)
    {
         boolean result;

         result = false;

         // Any exception gives false. f is assigned before the stream opens, so after a failed
         // open it names the new file, while fstream and in keep their earlier values.
         try
            {
            f = new File(file_name);
            fstream = new FileInputStream(f);
            in = new BufferedInputStream(fstream);

            result = true;      // set result to true as now file is opened
            log(1,
                    "Successfully opened input file: " + file_name);
            }
        catch (Exception e)
            {
            log(0,
                    "Error opening input file: " + e.getMessage());
            }

        return(result);
        }
}
