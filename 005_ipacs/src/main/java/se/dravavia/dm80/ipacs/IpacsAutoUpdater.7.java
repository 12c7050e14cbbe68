package se.dravavia.dm80.ipacs;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.Protocol;

/**
 * Runs teleprogramming, RAM area read and redirection sessions against one IPACS target. The
 * methods return 0 on success and nonzero on failure; the session methods also return 5 for a
 * completed action and 4 when the target does not respond.
 */
public class IpacsAutoUpdater implements ActionListener, Protocol
{
    /**
     * States of the processTeleProg loop. NO_ACTION has no case of its own, so it falls to the
     * default branch, which ends the loop with result still 0.
     */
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

    private InetAddress clientAdress;

    //Streams used for writing/reading binary files.
    private BufferedOutputStream binaryOutputBufferedStream;
    private BufferedInputStream binaryInputBufferedStream;

    private IpacsServerParameters params;

    private IpacsLogger log;
    private SttLogger logger;

    private boolean sessionRunning;

    public IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();

    private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();

    private int dataLength;

    /**
     * Reads and/or writes the target's config memory, depending on qualInfo.teleProgMode: 1 reads,
     * 2 writes, 3 reads then writes, and 0 does nothing. Returns 5 on success and 1 or 4 on
     * failure. It also returns 1 whenever the session stops running, even in the middle of a
     * transfer.
     */
    private int processTeleProg(IpacsTransmissionControlLayer ipacsTcl) 
    {
        final int MAX_MEMSIZE_SUPPORT = 3;
        int memSize[] = {
            0x800, 0x1000, 0x8000
        };
        // tepData is twice this size, so a 0x8000 memory image and its 0x8000 control bytes both
        // fit.
        final int TELEPROG_MAX_MEMORY_SIZE = 0x8000;
        final int TELEPROG_BUFFER_SIZE = 0x10000;
        int result = 0;
        int cmd = 0, address = 0;
        int cfgBytes = 0, readSize = 0, maxWriteSize = 0, writeSize = 0;
        int totWriteSize = 0, chunkSize = 0, chunk = 0, chunkCtr = 0, procentCtr = 0;
        int maxWriteSizeFromFile = 0;
        byte tepData[] = new byte[TELEPROG_BUFFER_SIZE];
        byte buff[] = new byte[16416];
        TEP_STATE teleProgState;
        boolean done = false, found = false;

        teleProgState = TEP_STATE.INIT;
        // Each pass handles one state. Reads and writes move at most 128 bytes per pass, so
        // sessionRunning is checked between blocks.
        while(sessionRunning && !done)
        { 
            switch(teleProgState)
            {
                case ERROR:
                    log(0, "Teleprog failed! Bailing out.");
                    // A result of 4 set by a lower layer is kept so the caller can tell no
                    // response apart from other failures.
                    if(result != 1 && result != 4)
                        result = 1;
                    done = true;
                    break;

                case DONE:
                    // Reaching DONE with result 0 means every step passed; 5 then reports
                    // completion to the caller.
                    if(result == 0)
                    {
                        log(0, "Teleprog terminated OK. AUD operation ends.");
                        int et32 = sDurationTimerGet();
                        // et32 is split as seconds, so 125 is logged as "2m, 5s".
                        log(0, "Elapsed update time (this session): " + et32 / 60 + "m, " + et32 % 60 + "s.");
                        result = 5;
                    } else
                    {
                        log(0, "Teleprog terminated with errors. AUD operation failed!");
                    }
                    if(result == 0 || result == 1 || result == 5 || result == 4)
                        ;
                    else
                        result = 1;
                    done = true;
                    break;
                    
                case INIT:
                    sDurationTimerSet(0);
                    teleProgState = TEP_STATE.NO_ACTION;
                    if(qualInfo.teleProgMode != 0)
                        teleProgState = TEP_STATE.PREPARE_TELEPROG;
                    else
                        log(0, "No Teleprog scheduled for the target. Skipping session.");
                    break;

                case PREPARE_TELEPROG:
                    log(3, "Getting target info...");
                    // The reply carries the chip type in byte 0 and the memory size starting at
                    // byte 1.
                    result = readConfigInfo(ipacsTcl, 1, buff);
                    if(result != 0)
                        teleProgState = TEP_STATE.ERROR;
                    if(teleProgState == TEP_STATE.PREPARE_TELEPROG)
                    {
                        cmd = IpacsProtocolRoutines.btoi(buff[0]);
                        log(1, "Config memory chip type reported by target: " + (int)cmd);
                        cfgBytes = IpacsProtocolRoutines.btoiBuff(buff, 1, 4);
                        log(1, "Config memory size reported by target: 0x" + IpacsProtocolRoutines.intToHex(cfgBytes, 4));
                    }
                    if(teleProgState == TEP_STATE.PREPARE_TELEPROG && cfgBytes > TELEPROG_MAX_MEMORY_SIZE)
                    {
                        log(0, "Error - target config memory size (" + cfgBytes + ") exceeds max number of bytes that can be handled by Teleprog routines (" + TELEPROG_MAX_MEMORY_SIZE + "). Bailing out.");
                        teleProgState = TEP_STATE.ERROR;
                    }
                    if(teleProgState == TEP_STATE.PREPARE_TELEPROG)
                    {
                        found = false;
                        cmd = 0;
                        // Only the exact sizes in memSize are accepted: 0x800, 0x1000 or 0x8000.
                        do
                            if(memSize[cmd++] == cfgBytes)
                                found = true;
                        while(!found && cmd < 3);
                        if(!found)
                        {
                            log(0, "Error - unsupported target config memory size (" + cfgBytes + "). Bailing out.");
                            teleProgState = TEP_STATE.ERROR;
                        }
                    }
                    if(teleProgState == TEP_STATE.PREPARE_TELEPROG && cfgBytes > tepData.length)
                    {
                        log(0, "Error - target config memory size (" + cfgBytes + ") exceeds max number of bytes that can be handled by Teleprog data buffer (" + tepData.length + ").");
                        teleProgState = TEP_STATE.ERROR;
                    }
                    if(teleProgState == TEP_STATE.PREPARE_TELEPROG)
                    {
                        teleProgState = TEP_STATE.DONE;
                        if(qualInfo.teleProgMode == 1 || qualInfo.teleProgMode == 3)
                            teleProgState = TEP_STATE.PREPARE_READ;
                        else
                        if(qualInfo.teleProgMode == 2)
                            teleProgState = TEP_STATE.PREPARE_WRITE;
                        else
                            teleProgState = TEP_STATE.DONE;
                    }
                    break;

                case PREPARE_READ:
                    log(3, "Preparing for Teleprog Read...");
                    address = 0;
                    // Every supported size is a multiple of 128, so the last block ends exactly at
                    // cfgBytes.
                    readSize = 128;
                    chunkSize = cfgBytes;
                    // Progress is logged in 10% steps. For cfgBytes 0x800 (2048), chunk is 204, so
                    // the first 10% line appears once address reaches 256. At most one step is
                    // logged per pass.
                    chunk = chunkSize / 10;
                    chunkCtr = chunk;
                    procentCtr = 0;
                    teleProgState = TEP_STATE.TELEPROG_READ;
                    break;

                case TELEPROG_READ:
                    if(address >= cfgBytes)
                    {
                        teleProgState = TEP_STATE.TELEPROG_SAVE;
                    } else
                    {
                        // The data is stored at the same offset it has in target memory, so
                        // tepData[0..cfgBytes) is an image of that memory.
                        result = targetReadMemBlock(ipacsTcl, 1, address, readSize, tepData, address);
                        if(result != 0)
                        {
                            log(0, "Failed to read target config memory. Bailing out.");
                            teleProgState = TEP_STATE.ERROR;
                        } else
                        {
                            address += readSize;
                            if(address > chunkCtr)
                            {
                                procentCtr += 10;
                                log(0, "Teleprog read: " + procentCtr + "%");
                                chunkCtr += chunk;
                            }
                        }
                    }
                    break;

                case TELEPROG_SAVE:
                    log(3, "Saving Teleprog read data to file...");
                    result = saveBuffToBinFile(qualInfo.teleProgReadFile, tepData, cfgBytes);
                    if(result != 0)
                    {
                        log(0, "Failed to save Teleprog read data to file. Bailing out.");
                        teleProgState = TEP_STATE.ERROR;
                    }
                    if(teleProgState == TEP_STATE.TELEPROG_SAVE)
                    {
                        if(qualInfo.teleProgMode == 3 || qualInfo.teleProgMode == 2)
                            teleProgState = TEP_STATE.PREPARE_WRITE;
                        else
                            teleProgState = TEP_STATE.DONE;
                    }
                    break;

                case PREPARE_WRITE:
                    // The write file is looked up by the target's serial number under
                    // teleProgWriteDir.
                    qualInfo.teleProgWriteFile = new File(params.audFilesParentDir, qualInfo.teleProgWriteDir + "/write-" + ch1Info.serialNo + ".bin");
                    if(qualInfo.teleProgWriteFile.exists() && qualInfo.teleProgWriteFile.isFile())
                    {
                        log(0, "Teleprog write enabled. Teleprog will be written from file: " + qualInfo.teleProgWriteFile.getName());
                        qualInfo.teleprogFound = true;
                    }
                    if(qualInfo.teleprogFound)
                    {
                        //Will write teleprog if qualInfo.teleprogFound.
                        log(3, "Reading Teleprog write data from file...");
                        long fileSize = qualInfo.teleProgWriteFile.length();
                        found = false;
                        cmd = 0;
                        // The file must hold the data followed by one control byte per data byte.
                        // Its size must therefore be twice a supported size, for example 0x2000
                        // for 0x1000 bytes of memory.
                        do
                            if(memSize[cmd++] * 2 == (int)fileSize)
                                found = true;
                        while(!found && cmd < 3);
                        if(!found)
                        {
                            log(0, "Error - unsupported Teleprog write file size (" + fileSize + "). Bailing out.");
                            teleProgState = TEP_STATE.ERROR;
                        }
                        if(teleProgState == TEP_STATE.PREPARE_WRITE)
                        {
                            maxWriteSizeFromFile = (int)((fileSize / 2));
                            log(1, "Max write size from target: 0x" + IpacsProtocolRoutines.intToHex(cfgBytes, 4));
                            log(1, "Max write size from Teleprog file: 0x" + IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4));
                            // A smaller file shrinks cfgBytes to the file's half size. Everything
                            // after this uses the reduced value both as the data length and as the
                            // offset of the control bytes.
                            if(maxWriteSizeFromFile < cfgBytes)
                            {
                                log(0, "Note: max write size from Teleprog file (0x" + IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4) + ") is less than max write size from target (0x" + IpacsProtocolRoutines.intToHex(cfgBytes, 4) + "). Decreasing max write size to: 0x" + IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4));
                                cfgBytes = maxWriteSizeFromFile;
                            } else
                            if(maxWriteSizeFromFile > cfgBytes)
                            {
                                log(0, "Error - max write size from Teleprog file (0x" + IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4) + ") is more than max write size from target (0x" + IpacsProtocolRoutines.intToHex(cfgBytes, 4) + "). Bailing out.");
                                teleProgState = TEP_STATE.ERROR;
                            }
                        }
                        if(teleProgState == TEP_STATE.PREPARE_WRITE)
                        {
                            // cfgBytes * 2 is the whole file after any reduction: the data half
                            // followed by the control half.
                            result = readBuffFromBinFile(qualInfo.teleProgWriteFile, tepData, cfgBytes * 2);
                            if(result != 0)
                            {
                                log(0, "Failed to read Teleprog data from file. Bailing out.");
                                teleProgState = TEP_STATE.ERROR;
                            }
                        }
                        if(teleProgState == TEP_STATE.PREPARE_WRITE)
                        {
                            address = 0;
                            maxWriteSize = 128;
                            totWriteSize = 0;
                            chunkSize = cfgBytes;
                            chunk = chunkSize / 10;
                            chunkCtr = chunk;
                            procentCtr = 0;
                            teleProgState = TEP_STATE.TELEPROG_WRITE;
                        }
                    } else
                    {
                        teleProgState = TEP_STATE.DONE;
                    }
                    break;

                case TELEPROG_WRITE:
                    if(address >= cfgBytes)
                    {
                        teleProgState = TEP_STATE.WRITE_POSTPROCESSING;
                        break;
                    }
                    // cmd starts at 1 so the loop is entered. A run ends at the first control byte
                    // below 1, at 128 bytes, or at the end of memory. A control byte above 1
                    // aborts the session.
                    cmd = 1;
                    // The second half of tepData holds one control byte per data byte; 1 marks a byte to write
                    for(writeSize = 0; writeSize < maxWriteSize && address + writeSize < cfgBytes && cmd == 1 && teleProgState == TEP_STATE.TELEPROG_WRITE;)
                    {
                        cmd = tepData[cfgBytes + address + writeSize];
                        if(cmd == 1)
                            writeSize++;
                        else
                        if(cmd > 1)
                        {
                            log(0, "Invalid control data: " + cmd + " at address: " + (cfgBytes + address + writeSize) + ". Bailing out.");
                            teleProgState = TEP_STATE.ERROR;
                        }
                    }
                    if(teleProgState == TEP_STATE.TELEPROG_WRITE)
                    {
                        if(writeSize > 0)
                        {
                            log(2, "Teleprog write: Address: " + address + " writeSize: " + writeSize + " data: " + IpacsProtocolRoutines.btoi(tepData[address]));
                            result = targetWriteEE(ipacsTcl, address, writeSize, tepData, address);
                            if(result != 0)
                            {
                                log(0, "Failed to write EEPROM. Bailing out.");
                                teleProgState = TEP_STATE.ERROR;
                            } else
                            {
                                address += writeSize;
                                totWriteSize += writeSize;
                            }
                        } else
                        {
                            // A control byte that does not mark a write leaves that address of the
                            // target unchanged.
                            address++;
                        }
                        if(address > chunkCtr)
                        {
                            procentCtr += 10;
                            log(0, "Teleprog write: " + procentCtr + "%");
                            chunkCtr += chunk;
                        }
                    }
                    break;

                case WRITE_POSTPROCESSING:
                    log(0, "Teleprog write: Programmed " + totWriteSize + " byte(s) total.");
                    // After the rename, the write-<serial>.bin name no longer exists, so a later
                    // PREPARE_WRITE finds no file to write.
                    result = renameFile(qualInfo.teleProgWriteFile, qualInfo.teleProgWriteFileOld);
                    if(result != 0)
                    {
                        log(0, "Failed to rename Teleprog input file. Bailing out.");
                        teleProgState = TEP_STATE.ERROR;
                    } else
                    {
                        teleProgState = TEP_STATE.DONE;
                    }
                    break;

                default:
                    done = true;
                    break;
            }
        }
        if(!sessionRunning)
            result = 1;
        return result;
    }

    /**
     * Reads 224 bytes from the target and saves them to qualInfo.ramAreaReadFile, creating its
     * directory first if needed.
     */
    private int processRamAreaRead(IpacsTransmissionControlLayer ipacsTcl)
    {
        byte buff[];

        buff = new byte[16416];
        logger.debug("Performing Ram area read...");
        int result = targetReadMem(ipacsTcl, 3, 0, 224, buff);
        if(result != 0)
            logger.error("Failed to read ram buffer type. Bailing out.");
        if(result == 0)
            if(!checkAndCreateDir(qualInfo.ramAreaReadFile.getParentFile()))
            {
                result = 1;
                logger.error("Failed to create ramarea directory");
            } else
            {
                result = saveBuffToBinFile(qualInfo.ramAreaReadFile, buff, 224);
                logger.debug("Ram area read completed successfully and was saved to file " + qualInfo.ramAreaReadFile.getAbsolutePath());
            }
        if(result != 0)
            logger.error("Failed to read ram buffer type. Bailing out.");
        return result;
    }

    /**
     * Sends the redirection address to the target. Returns 0 when no redirection is scheduled, 5
     * when the target accepts it, 4 when the target does not respond, and 1 otherwise. An address
     * that is too long fails before anything is sent and is not written to audLog.
     */
    private int processRedirection(IpacsTransmissionControlLayer ipacsTcl) 
    {
        byte data[] = new byte[16416];
        int result = 1;
        if(qualInfo.redirectionEnabled)
        {
            // Addresses longer than 48 characters are rejected before packing.
            if(qualInfo.redirectionAddress.length() > 48)
            {
                log(0, "Redirection failed. Length of redirection address (" + qualInfo.redirectionAddress + ") exceeds 48 chars. Bailing out.");
            } else
            {
                log(0, "Executing IPACS redirection to address: " + qualInfo.redirectionAddress);
                String str = qualInfo.redirectionAddress;
                int recNoInData = 1;
                // Byte 0 is filled in here; packing starts at offset 1. recNoInData ends as the
                // total length, including the trailing 0 byte.
                data[0] = 2;
                recNoInData += IpacsProtocolRoutines.packRecordString(51, str, data, recNoInData, true);
                data[recNoInData++] = 0;
                
                int stat = ipacsTcl.commTargetBuff(37, recNoInData, data, 243, 242, 0, 1000, 4, 1);
                String str2 = createDeviceInfoStr();
                // stat 1 means a reply arrived, 2 means the remote node does not implement the
                // command, and any other value means no reply.
                if(stat == 1)
                {
                    byte buff[] = ipacsTcl.getMasterRxBuffer();
                    // Byte 13 of the reply is the target's status; 0 means the redirection was
                    // accepted.
                    int tmp = IpacsProtocolRoutines.btoi(buff[13]);
                    if(tmp == 0)
                    {
                        log(0, "Redirected call for slave at adress: " + clientAdress);
                        result = 5;
                        audLog(ch1Info.serialNo, "AUD_REDIRECTION", 6, tmp, str2, "OK", str);
                    } else
                    {
                        log(0, "Redirection failed. Error code: " + tmp + ". Bailing out.");
                        audLog(ch1Info.serialNo, "AUD_REDIRECTION", 6, tmp, str2, "ERROR", str);
                    }
                } else
                if(stat == 2)
                {
                    log(0, "Redirection not implemented in remote node at adress: " + clientAdress + ". Bailing out.");
                    audLog(ch1Info.serialNo, "AUD_REDIRECTION", 6, 0, str2, "NOT_IMPLEMENTED", str);
                } else
                {
                    log(0, "Redirection failed. Target is not responding.");
                    audLog(ch1Info.serialNo, "AUD_REDIRECTION", 6, 0, str2, "CONN_ERROR", str);
                    result = 4;
                }
            }
        } else
        {
            log(0, "No Redirection scheduled for the target. Skipping session.");
            result = 0;
        }
        return result;
    }

    /**
     * Writes the first noToWrite bytes of buff to file, replacing any earlier content. After a
     * failure it tries once more to close the stream before returning the error.
     */
    private int saveBuffToBinFile(File file, byte buff[], int noToWrite) 
    {
        int result = createBinFile(file);
        if(result != 0)
        {
            log(0, "Error when creating binary file: " + file.getPath() + ".");
        } else
        {
            result = writeBinFile(file, binaryOutputBufferedStream, buff, noToWrite);
            if(result != 0)
            {
                log(0, "Error when writing to binary file: " + file.getPath() + ".");
            } else
            {
                result = closeBinFile(file, binaryOutputBufferedStream);
                if(result != 0)
                    log(0, "Error when closing binary file: " + file.getPath() + ".");
            }
        }
        if(result != 0)
            closeBinFile(file, binaryOutputBufferedStream);
        return result;
    }

    /**
     * Reads exactly noToRead bytes from the start of file into buff. Any bytes after those are
     * left unread and are not an error.
     */
    private int readBuffFromBinFile(File file, byte buff[], int noToRead) 
    {
        int result = openBinFile(file);
        if(result != 0)
        {
            log(0, "Error when opening binary file: " + file.getPath() + ".");
        } else
        {
            result = readBinFile(file, binaryInputBufferedStream, buff, noToRead);
            if(result != 0)
            {
                log(0, "Error when reading from binary file: " + file.getPath() + ".");
            } else
            {
                result = closeInputBinFile(file, binaryInputBufferedStream);
                if(result != 0)
                    log(0, "Error when closing binary file: " + file.getPath() + ".");
            }
        }
        if(result != 0)
            closeInputBinFile(file, binaryInputBufferedStream);
        return result;
    }

    private int renameFile(File oldName, File newName) 
    {
        int result = 0;
        try
        {
            // The existing target is deleted first because File.renameTo may fail when the
            // destination already exists. A failed delete shows up as a failed rename.
            if(newName.exists())
                newName.delete();
            if(!oldName.renameTo(newName))
            {
                result = 1;
                log(0, "Failed to rename file: " + oldName.getPath() + " to: " + newName.getPath());
            }
        }
        catch(Exception e)
        {
            try
            {
                log(0, "Error renaming file. Error message: " + e.getMessage());
                log(0, "Error renaming file: " + oldName.getPath() + " to: " + newName.getPath() + ". Error message: " + e.getMessage());
            }
            catch(Exception ee)
            {
                log(0, "Error: " + ee.getMessage());
            }
            result = 1;
        }
        return result;
    }

    private int createBinFile(File file) 
    {
        int result = 1;
        try
        {
            // false truncates an existing file instead of appending to it.
            binaryOutputBufferedStream = new BufferedOutputStream(new FileOutputStream(file, false));
            result = 0;
            log(1, "Successfully created binary file: " + file.getPath());
        }
        catch(Exception e)
        {
            log(0, "Error creating binary file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }

    private int openBinFile(File file) 
    {
        int result = 1;
        try
        {
            binaryInputBufferedStream = new BufferedInputStream(new FileInputStream(file));
            result = 0;
            log(1, "Successfully opened binary file: " + file.getPath());
        }
        catch(Exception e)
        {
            log(0, "Error opening binary file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }

    private int closeOutputBinFile(File file, BufferedOutputStream outStream) 
    {
        int result = 1;
        try
        {
            if(outStream != null)
            {
                outStream.close();
            }
            result = 0;
        }
        catch(Exception e)
        {
            log(0, "Error closing binary output file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }

    private int closeInputBinFile(File file, BufferedInputStream inStream) 
    {
        int result = 1;
        try
        {
            if(inStream != null)
            {
                inStream.close();
                log(2, "Successfully closed binary input file: " + file.getPath());
            }
            result = 0;
        }
        catch(Exception e)
        {
            log(0, "Error closing binary input file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }

    private int closeBinFile(File file, BufferedOutputStream outStream) 
    {
        int result = 1;
        try
        {
            if(outStream != null)
            {
                outStream.close();
                log(2, "Successfully closed binary file: " + file.getPath());
            }
            result = 0;
        }
        catch(Exception e)
        {
            log(0, "Error closing binary file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }

    private int writeBinFile(File file, BufferedOutputStream outStream, byte buff[], int noToWrite) 
    {
        int result = 1;
        try
        {
            outStream.write(buff, 0, noToWrite);
            result = 0;
        }
        catch(IOException e)
        {
            log(0, "Error writing binary file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }

    /**
     * Reads one byte at a time. It fails on end of file before noToRead bytes, and it fails if
     * noToRead is larger than buff.
     */
    private int readBinFile(File file, BufferedInputStream inStream, byte buff[], int noToRead) 
    {
        int result = 0;
        int cmd = 0;
        do
        {
            if(cmd >= noToRead || result != 0)
                break;
            try
            {
                int x = inStream.read();
                if(x < 0)
                {
                    log(0, "Error: Premature End Of File reading binary input file: " + file.getPath() + ". Bailing out.");
                    result = 1;
                } else
                if(cmd < buff.length)
                {
                    buff[cmd++] = (byte)x;
                } else
                {
                    log(0, "Error: Buffer overrun reading binary input file: " + file.getPath() + ". Bailing out.");
                    result = 1;
                }
            }
            catch(IOException e)
            {
                log(0, "Error reading binary input file: " + file.getPath() + ". Error message: " + e.getMessage());
                result = 1;
            }
        } while(true);
        return result;
    }

    /**
     * Returns a 16-bit sum of the first maxBuff bytes, without the bytes at 4107 and 4108. The
     * buffer must therefore be at least 4109 bytes long. A subtraction that goes below zero wraps;
     * for example, 3 - 5 gives 0xFFFE.
     */
    private int calcCsum(byte codeBuff[], int maxBuff) 
    {
        int csum = 0;
        for(int i = 0; i < maxBuff; i++)
        {
            csum += IpacsProtocolRoutines.btoi(codeBuff[i]);
            // Masking after each add keeps the sum within 16 bits. For example, 0xFFFF + 0x06
            // becomes 0x0005.
            csum &= 0xffff;
        }

        csum -= IpacsProtocolRoutines.btoi(codeBuff[4107]);
        csum -= IpacsProtocolRoutines.btoi(codeBuff[4108]);
        csum &= 0xffff;
        return csum;
    }

    /**
     * Each byte in [startAddr32, endAddr32) adds its value plus one, modulo 2^32. For example,
     * bytes 0x00 and 0xFF sum to 1 + 256 = 257. Sums of 2^31 or more come back as negative ints.
     */
    private int calcCsum32(int startAddr32, int endAddr32, byte buff[]) 
    {
        long csum32 = 0L;
        for(int i = startAddr32; i < endAddr32; i++)
        {
            csum32 += IpacsProtocolRoutines.btoi(buff[i]);
            csum32 &= 4294967295L;
            csum32++;
            csum32 &= 4294967295L;
        }

        return (int)csum32;
    }

    /**
     * Returns the number of sectors up to and including the last one that holds any byte other
     * than 0xFF, or 0 when every sector is all 0xFF. buff must cover sectorCtr * sectorSize bytes.
     * Example: with 4 sectors of 256 bytes and data only in bytes 256..511, the result is 2.
     */
    private int findLastDataSector(int sectorCtr, int sectorSize, byte buff[]) 
    {
        int currAdr = (sectorCtr - 1) * sectorSize;
        boolean found = false;
        while(!found && sectorCtr > 0) 
        {
            for(int i = 0; i < sectorSize && !found; i++) {
                if(IpacsProtocolRoutines.btoi(buff[currAdr+i]) != 255) {
                    found = true;
                }
            }
            if(!found) 
            {
                sectorCtr--;
            }
            currAdr -= sectorSize;
        }
        return sectorCtr;
    }
}
