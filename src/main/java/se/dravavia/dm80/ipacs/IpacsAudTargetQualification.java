/*
 * Decides, for one connected target and one qualification mode, whether the target qualifies for a
 * main or aux firmware update, teleprog read/write, log transfer, a special action, a RAM area
 * read or a redirection, and fills the shared QualInfo object with the chosen action, directories
 * and files. targetQualification is the entry point: it calls scanAclFile on acl.txt, which opens
 * the file into the aclBufferedStream field and reads it line by line. Each usable line goes to
 * scanAclString, which checks the event type and six device fields through compareAclString and
 * then reads the mode's action from the eighth field. The scan stops at the first line that
 * matches the device and names an action for the mode. For special action and redirection, a
 * database directive for the serial number is consulted as well. Results travel as the RES_ int
 * codes, and no-match results are reported separately from errors.
 */
package se.dravavia.dm80.ipacs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

/**
 * An instance keeps one ACL reader in a field, so it runs one scan at a time.
 */
public class IpacsAudTargetQualification {
    // Private members
    private SttLogger logger;
    /**
     * Supplies the ACL and AUD parent directories and the menu-controlled defaults used by the
     * *_menu_ctrl actions.
     */
    private IpacsServerParameters params;
    /**
     * Locates firmware files inside the per-type directories. It is created in the constructor
     * with a log prefix that carries pos.
     */
    private IpacsFileHandler fileHandler;
    /**
     * Used only for the special action and redirection modes, to look up directives by serial
     * number.
     */
    private DbApi dbApi;
    /**
     * Set by openAclFile and then read and closed by scanAclFile, so the open call must come
     * before any read or close in one scan.
     */
    private BufferedReader aclBufferedStream;
    /**
     * Index of this instance, used only in log prefixes. scanAclString and compareAclString
     * declare a local pos that hides this field, which is why the redirection log there writes
     * this.pos.
     */
    private int pos;
    /**
     * Result codes shared by all methods here. RES_NO_MATCH is produced inside the scan, and
     * targetQualification turns it into RES_FILE_MISSING for its caller.
     */
    private final int RES_OK = 0;
    private final int RES_ERROR = 1;
    /**
     * openAclFile returns this when acl.txt is absent. targetQualification then takes its "not OK
     * and not no-match" branch, so a missing file reaches the caller as RES_ERROR.
     */
    private final int RES_FILE_MISSING = 2;
    /**
     * Returned when a line or a whole file has no entry for the device. In scanAclFile it lets the
     * loop continue to the next line.
     */
    private final int RES_NO_MATCH = 3;
    /**
     * Values that the database returns for the supercap test directive. Measure and reset select
     * special action indices 7 and 8.
     */
    private final int SMP_AUD_DIRECTIVE_SUPERCAP_TEST_DISABLED = 0;
    private final int SMP_AUD_DIRECTIVE_SUPERCAP_TEST_MEASURE = 1;
    private final int SMP_AUD_DIRECTIVE_SUPERCAP_TEST_RESET = 2;
    /**
     * The stored references are shared with the caller. The method itself does nothing but
     * assignments and creating the file handler.
     */
    public IpacsAudTargetQualification(SttLogger logger, IpacsServerParameters params, int pos, DbApi dbApi) {
        this.logger = logger;
        this.params = params;
        this.fileHandler = new IpacsFileHandler(logger, "IpacsAudTargetQualification[" + pos + "]:");
        this.dbApi = dbApi;
        this.pos = pos;
    }
    /**
     * Runs one qualification, with qualMode 0 to 6 choosing main FW, aux FW, teleprog, log
     * transfer, special action, RAM area read or redirection. It returns RES_OK, RES_ERROR or
     * RES_FILE_MISSING, and any other qualMode returns RES_OK after only the three flags below are
     * cleared. qualInfo is both input and output: its sacModeFlags are read as well as written.
     */
    public int targetQualification(int qualMode, IpacsProtocolConstants.TargetInfo ch1Info, IpacsProtocolConstants.QualInfo qualInfo) {
        int result = RES_OK;

        File aclFile;
        int stat;
        File teleprogDir;
        File logTransferDir;
        File ramAreaReadDir;

        // Only these three flags are cleared for every mode. Log transfer, RAM area read and
        // redirection clear their own enable flag in their branches, and the special action flags
        // are left as they are.
        qualInfo.mainFwFound = false;
        qualInfo.auxFwFound = false;
        qualInfo.teleprogFound = false;

        if(qualMode == 0) { // Main FW
            logDebug("Executing main FW qualification for target: " +
                    ch1Info.serialNo +
                    " HW type: " + ch1Info.hwType +
                    " SW type: " + ch1Info.swType +
                    " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
            // Read the ACL files and see if we have a match. Find main firmware file and update mode
            aclFile = new File(params.aclFilesParentDir, "acl.txt");
            // On a match, scanAclString has already set mainFwUpdateMode from the action field.
            stat = scanAclFile(aclFile, 0, ch1Info, qualInfo);
            // No matching ACL line is reported as RES_FILE_MISSING. Read errors, a missing
            // acl.txt, and malformed lines all become RES_ERROR.
            if(stat == RES_NO_MATCH) {
                result = RES_FILE_MISSING;
                logDebug("No match in ACL files. Skipping main FW update.");
            }
            else if(stat != RES_OK) {
                // Failed to read ACL file or other error. Bail out
                result = RES_ERROR;
                logDebug("Main FW qualification failed. Bailing out.");
            }
            else { // Found a matching string for the device in the ACLs.
                // Set optimistically and cleared again when the hardware/software pair has no
                // firmware directory, in which case the result stays RES_OK.
                qualInfo.mainFwFound = true;
                // See which directory to browse for the firmware.
                if(ch1Info.hwType == 769) {
                    if(ch1Info.swType == 769) {
                        qualInfo.mainFwDir = "main-fw-gsm-std";
                    }
                    else if(ch1Info.swType == 779) {
                        qualInfo.mainFwDir = "main-fw-gsm-ascom";
                    }
                    else if(ch1Info.swType == 777) {
                        qualInfo.mainFwDir = "main-fw-gsm-france";
                    }
                    else if(ch1Info.swType == 778) {
                        qualInfo.mainFwDir = "main-fw-gsm-spain";
                    }
                    else if(ch1Info.swType == 770) {
                        qualInfo.mainFwDir = "main-fw-gsm-tma";
                    }
                    else if(ch1Info.swType == 776) {
                        qualInfo.mainFwDir = "main-fw-gsm-uk";
                    }
                    else {
                        qualInfo.mainFwFound = false;
                    }
                }
                else if(ch1Info.hwType == 1025 && ch1Info.swType == 1025) {
                    qualInfo.mainFwDir = "main-fw-ip";
                }
                else if(ch1Info.hwType == 1281) {
                    if(ch1Info.swType == 1281) {
                        qualInfo.mainFwDir = "main-fw-ip-gsm";
                    }
                    else if(ch1Info.swType == 1293) {
                        qualInfo.mainFwDir = "main-fw-ip-gsm-dk";
                    }
                    else if(ch1Info.swType == 1294) {
                        qualInfo.mainFwDir = "main-fw-ip-gsm-stt";
                    }
                    else {
                        qualInfo.mainFwFound = false;
                    }
                }
                else if(ch1Info.hwType == 1281 && ch1Info.swType == 1293) {
                    qualInfo.mainFwDir = "main-fw-ip-gsm-dk";
                }
                else if(ch1Info.hwType == 1281 && ch1Info.swType == 1294) {
                    qualInfo.mainFwDir = "main-fw-ip-gsm-stt";
                }
                else if(ch1Info.hwType == 2049 && ch1Info.swType == 2049) {
                    qualInfo.mainFwDir = "main-fw-ip-r2";
                }
                else if(ch1Info.hwType == 2305) {
                    if(ch1Info.swType == 2305) {
                        qualInfo.mainFwDir = "main-fw-ip-gsm-r2";
                    }
                    else if(ch1Info.swType == 2317) {
                        qualInfo.mainFwDir = "main-fw-ip-gsm-r2-dk";
                    }
                    else if(ch1Info.swType == 2318) {
                        qualInfo.mainFwDir = "main-fw-ip-gsm-r2-stt";
                    }
                    else {
                        qualInfo.mainFwFound = false;
                    }
                }
                else if(ch1Info.hwType == 2561 && ch1Info.swType == 2561) {
                    qualInfo.mainFwDir = "main-fw-ip-4g-r1";
                }
                else if(ch1Info.hwType == 2305 && ch1Info.swType == 2317) {
                    qualInfo.mainFwDir = "main-fw-ip-gsm-r2-dk";
                }
                else if(ch1Info.hwType == 2305 && ch1Info.swType == 2318) {
                    qualInfo.mainFwDir = "main-fw-ip-gsm-r2-stt";
                }
                else if(ch1Info.hwType == 2561) {
                    qualInfo.mainFwDir = "main-fw-ip-4g";
                }
                else {
                    qualInfo.mainFwFound = false;
                }
                // Look for and find the firmware file.
                if(qualInfo.mainFwFound) {
                    // The directory is resolved under audFilesParentDir and created if missing, so
                    // the file search always has a directory to look in.
                    File path = new File(params.audFilesParentDir, qualInfo.mainFwDir);
                    path.mkdirs();  // Create directory (and parents) as necessary
                    // A null return is treated as "no .sfd file available".
                    qualInfo.mainFwFile = fileHandler.fileIterator(path, ".sfd");
                    if(qualInfo.mainFwFile == null) {
                        logDebug("No main firmware file found in directory: " +
                                path.getPath() + ". Skipping main FW update.");
                        qualInfo.mainFwFound = false;
                        // An ACL match with no firmware file is an error, unlike an unmapped
                        // hardware/software pair, which only clears mainFwFound.
                        result = RES_ERROR;
                    }
                }
                if(qualInfo.mainFwFound) {
                    logDebug("Main firmware found for update: " + qualInfo.mainFwFile.getName() +
                    " Update mode: " + qualInfo.mainFwUpdateMode);
                }
                else {
                    logDebug("No main firmware found for update.");
                }
            }
        }
        else if(qualMode == 1) { // Aux FW
            logDebug("Executing AUX FW qualification for target: " +
                    ch1Info.serialNo +
                    " HW type: " + ch1Info.hwType +
                    " SW type: " + ch1Info.swType +
                    " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
            // Read the ACL files and see if we have a match for the device. Find aux firmware file and update mode.
            aclFile = new File(params.aclFilesParentDir, "acl.txt");
            // Passing mode 1 makes scanAclString accept only aux_ actions and set auxFwUpdateMode.
            stat = scanAclFile(aclFile, 1, ch1Info, qualInfo);
            if(stat == RES_NO_MATCH) {
                result = RES_FILE_MISSING;
                logDebug("No match in ACL files. Skipping Aux FW update.");
            }
            else if(stat !=RES_OK) {
                // Failed to read ACL file or other error. Bail out
                result = RES_ERROR;
                logDebug("Aux FW qualification failed. Bailing out.");
            }
            else { // Found a matching string for the device in the ACLs.
                qualInfo.auxFwFound = true;
                // The aux directory depends on hwType alone. Four hardware types share aux-fw,
                // 2561 uses aux-fw-r2, and any other type clears auxFwFound.
                if((ch1Info.hwType == 1025) ||
                   (ch1Info.hwType == 1281) ||
                   (ch1Info.hwType == 2049) ||
                   (ch1Info.hwType == 2305)) {
                    qualInfo.auxFwDir = "aux-fw";
                }
                else if(ch1Info.hwType == 2561) {
                    qualInfo.auxFwDir = "aux-fw-r2";
                }
                else {
                    qualInfo.auxFwFound = false;
                }
                // Look for and find the firmware file.
                if(qualInfo.auxFwFound) {
                    File path = new File(params.audFilesParentDir, qualInfo.auxFwDir);
                    path.mkdirs();  // Create directory (and parents) as necessary
                    // Aux firmware is searched as a .bin file. A null return turns the matched ACL
                    // entry into RES_ERROR, as for main firmware.
                    qualInfo.auxFwFile = fileHandler.fileIterator(path, ".bin");
                    if(qualInfo.auxFwFile == null) {
                        logDebug("No aux firmware file found in directory: " +
                                path.getPath() + ". Skipping aux FW update.");
                        qualInfo.auxFwFound = false;
                        result = RES_ERROR;
                    }
                }
                if(qualInfo.auxFwFound) {
                    logDebug("Aux firmware found for update: " + qualInfo.auxFwFile.getName() +
                            " Update mode: " + qualInfo.auxFwUpdateMode);
                }
                else {
                    logDebug("No aux firmware found for update.");
                }
            }
        }
        else if(qualMode == 2) { // Teleprog
            logDebug("Executing Teleprog qualification for target: " +
                    ch1Info.serialNo +
                    " HW type: " + ch1Info.hwType +
                    " SW type: " + ch1Info.swType +
                    " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
            // Read the ACL files and see if we have a match for the device.
            // Set teleprog boolean and teleprog file name.
            aclFile = new File(params.aclFilesParentDir, "acl.txt");
            // On a match, teleProgMode has been set to 1 (read), 2 (write), 3 (both) or the menu
            // value.
            stat = scanAclFile(aclFile, 2, ch1Info, qualInfo);
            if(stat == RES_NO_MATCH) {
                result = RES_FILE_MISSING;
                logDebug("No match in ACL files. Skipping Teleprog.");
            }
            else if(stat !=RES_OK) {
                // Failed to read ACL file or other error. Bail out
                result = RES_ERROR;
                logDebug("Teleprog qualification failed. Bailing out.");
            }
            else { // Found a matching string for the device in the ACLs. Set up file names etc.
                // Set up file name for teleprog reading, if this is enabled.
                qualInfo.teleProgReadDir = "teleprog-reads";
                teleprogDir = new File(params.audFilesParentDir, qualInfo.teleProgReadDir);
                // Creates the directory and any missing parents. An existing directory is left as
                // it is.
                teleprogDir.mkdirs();
                qualInfo.teleProgReadFile = new File(teleprogDir, "read-" + ch1Info.serialNo + ".bin");
                // Find file name for teleprog writing, if this is enabled
                qualInfo.teleProgWriteDir = "teleprog-jobs";
                teleprogDir = new File(params.audFilesParentDir, qualInfo.teleProgWriteDir);
                teleprogDir.mkdirs();
                qualInfo.teleProgWriteFile = new File(teleprogDir, "write-" + ch1Info.serialNo + ".bin");
                // Built by string concatenation with a slash, so it points into the same
                // teleprog-jobs directory as the write file.
                qualInfo.teleProgWriteFileOld = new File(params.audFilesParentDir, qualInfo.teleProgWriteDir + "/write-" +
                                                    ch1Info.serialNo + ".old");
                // Canonical paths must have exactly the expected directory as parent. For example,
                // a serial such as "../x" resolves outside the directory and fails the check. The
                // read directory is rebuilt here because teleprogDir now names the write
                // directory.
                if(!isFileInDir(new File(params.audFilesParentDir, qualInfo.teleProgReadDir), qualInfo.teleProgReadFile) ||
                        !isFileInDir(teleprogDir, qualInfo.teleProgWriteFile) ||
                        !isFileInDir(teleprogDir, qualInfo.teleProgWriteFileOld)) {
                    logDebug("Invalid serial number for teleprog file names: " + ch1Info.serialNo + ". Bailing out.");
                    // Mode 0 stops both the read and the write messages below from being logged.
                    qualInfo.teleProgMode = 0;
                    result = RES_ERROR;
                }
                // Let us know which modes are active
                if((qualInfo.teleProgMode == 1) ||
                        (qualInfo.teleProgMode == 3)) {
                    logDebug("Teleprog read enabled. Teleprog will be saved to: " + qualInfo.teleProgReadFile.getName());
                }
                if((qualInfo.teleProgMode == 2) ||
                    (qualInfo.teleProgMode == 3)) {
                    logDebug("Teleprog write enabled. Teleprog will be written from file: " + qualInfo.teleProgWriteFile.getName());
                }
                qualInfo.teleprogFound = false;
                if((qualInfo.teleProgMode == 2) ||
                    (qualInfo.teleProgMode == 3)) {
                    if(qualInfo.teleprogFound) {
                        logDebug("Teleprog found for update: " + qualInfo.teleProgWriteFile.getName());
                    }
                    else {
                        logDebug("No Teleprog found for update.");
                    }
                }
            }
        }
        else if(qualMode == 3) { // Log transfer
            logDebug("Executing Log Transfer qualification for target: " +
                    ch1Info.serialNo +
                    " HW type: " + ch1Info.hwType +
                    " SW type: " + ch1Info.swType +
                    " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
            // Read the ACL files and see if we have a match for the device.
            // Set log transfer boolean and file name.
            qualInfo.logTransferEnabled = false;
            aclFile = new File(params.aclFilesParentDir, "acl.txt");
            stat = scanAclFile(aclFile, 3, ch1Info, qualInfo);
            if(stat == RES_NO_MATCH) {
                result = RES_FILE_MISSING;
                logDebug("No match in ACL files. Skipping Log Transfer.");
            }
            else if(stat != RES_OK) {
                // Failed to read ACL file or other error. Bail out
                result = RES_ERROR;
                logDebug("Log transfer qualification failed. Bailing out.");
            }
            else {
                // Found a matching string for the device in the ACLs. Set up file names etc.
                if(qualInfo.logTransferEnabled) {
                    // Set up file name for saving log transfer data.
                    qualInfo.logTransferDir = "log-transfers";
                    logTransferDir = new File(params.audFilesParentDir, qualInfo.logTransferDir);
                    logTransferDir.mkdirs();
                    // The same parent check as for teleprog guards the serial-based file name. A
                    // failure disables the transfer and returns RES_ERROR.
                    qualInfo.logTransferFile = new File(logTransferDir, "log-" + ch1Info.serialNo + ".bin");
                    if(!isFileInDir(logTransferDir, qualInfo.logTransferFile)) {
                        logDebug("Invalid serial number for log transfer file name: " + ch1Info.serialNo + ". Bailing out.");
                        qualInfo.logTransferEnabled = false;
                        result = RES_ERROR;
                    }
                    else {
                        logDebug("Log transfer enabled. Log will be saved to: " + qualInfo.logTransferFile.getName());
                    }
                }
                else {
                    logDebug("No Log Transfer scheduled.");
                }
            }
        }
        else if(qualMode == 4) { // Special action
            logDebug("Executing Special Action qualification for target: " +
                    ch1Info.serialNo +
                    " HW type: " + ch1Info.hwType +
                    " SW type: " + ch1Info.swType +
                    " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
            // Check for an SMP aud directive first, then read the ACL files and see if we have a match for the device.
            int smpAudDirectiveSuperCapTest = dbApi.getSMPAudDirectiveSuperCapTestMode(ch1Info.serialNo);
            if(smpAudDirectiveSuperCapTest == SMP_AUD_DIRECTIVE_SUPERCAP_TEST_MEASURE) {
                // The directive sets the same flag array the ACL scan uses. If an ACL line later
                // names the same action, that line is seen as already done and the scan moves on.
                qualInfo.sacModeFlags[7] = true;
                qualInfo.specialActionMode = 7;
                logger.debug("Have SMP aud directive: Run supercap test");
            }
            else if(smpAudDirectiveSuperCapTest == SMP_AUD_DIRECTIVE_SUPERCAP_TEST_RESET) {
                qualInfo.sacModeFlags[8] = true;
                qualInfo.specialActionMode = 8;
                logger.debug("Have SMP aud directive: Reset supercap test");
            }
            else {
                // Any value other than measure or reset is normalised to 0, so the check below
                // treats it as "no directive".
                smpAudDirectiveSuperCapTest = 0;
            }
            aclFile = new File(params.aclFilesParentDir, "acl.txt");
            // The ACL is scanned even when a directive exists, and a matching ACL action
            // overwrites specialActionMode with its own index.
            stat = scanAclFile(aclFile, 4, ch1Info, qualInfo);
            // With a directive present, every ACL outcome is ignored, including read errors and a
            // missing file, and the action is enabled.
            if(smpAudDirectiveSuperCapTest == 0 && stat != RES_OK) {
                // This means that we have neither an SMP supercap aud directive nor any ACL special action that applies.
                if(stat == RES_NO_MATCH) {
                    result = RES_FILE_MISSING;
                    logDebug("No match in ACL files. Skipping Special Action.");
                }
                else {
                    result = RES_ERROR;
                    logDebug("Special action qualification failed. Bailing out.");
                }
            }
            else { // Found an SMP aud directive or a matching string for the device in the ACLs.
                // Set on both paths, so the disabled message in the else branch below is not
                // reached from here.
                qualInfo.specialActionEnabled = true;
                if(qualInfo.specialActionEnabled) {
                    logDebug("Special action will be carried out for the device.");
                }
                else {
                    logDebug("Special action is disabled - No special action scheduled.");
                }
            }
        }
        else if(qualMode == 5) { // Ram area read
            logDebug("Executing Ram area qualification for target: " +
                    ch1Info.serialNo +
                    " HW type: " + ch1Info.hwType +
                    " SW type: " + ch1Info.swType +
                    " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
            // Read the ACL files and see if we have a match for the device.
            qualInfo.ramAreaReadEnabled = false;
            aclFile = new File(params.aclFilesParentDir, "acl.txt");
            stat = scanAclFile(aclFile, 5, ch1Info, qualInfo);
            if(stat == RES_NO_MATCH) {
                result = RES_FILE_MISSING;
                logDebug("No match in ACL files. Skipping Ram area read.");
            }
            else if(stat != RES_OK) {
                // Failed to read ACL file or other error. Bail out
                result = RES_ERROR;
                logDebug("Log transfer qualification failed. Bailing out.");
            }
            else { // Found a matching string for the device in the ACLs. Set up file names etc.
                // Set up file name for ram area reading, if this is enabled.
                if(qualInfo.ramAreaReadEnabled) {
                    qualInfo.ramAreaReadDir = "ramarea-reads";
                    ramAreaReadDir = new File(params.audFilesParentDir, qualInfo.ramAreaReadDir);
                    ramAreaReadDir.mkdirs();
                    // The RAM dump file is named from the serial and must pass the same
                    // parent-directory check. A failure disables reading and returns RES_ERROR.
                    qualInfo.ramAreaReadFile = new File(ramAreaReadDir, "ram-" + ch1Info.serialNo + ".bin");
                    if(!isFileInDir(ramAreaReadDir, qualInfo.ramAreaReadFile)) {
                        logDebug("Invalid serial number for ram area file name: " + ch1Info.serialNo + ". Bailing out.");
                        qualInfo.ramAreaReadEnabled = false;
                        result = RES_ERROR;
                    }
                    else {
                        logDebug("Ram area reading enabled. Ram data will be saved to: " + qualInfo.ramAreaReadFile.getName());
                    }
                }
                else {
                    logDebug("No Ram area read scheduled.");
                }
            }
        }
        else if(qualMode == 6) { // Redirection
            logDebug("Executing Redirection qualification for target: " +
                    ch1Info.serialNo +
                    " HW type: " + ch1Info.hwType +
                    " SW type: " + ch1Info.swType +
                    " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
            // If a SMP audit directive for redirection exists, use that. Otherwise, read the ACL files and see if we have a match for the device.
            qualInfo.redirectionEnabled = false;
            stat = RES_NO_MATCH;
            String smpAudDirectionRedirectAddress = dbApi.getSMPAudDirectiveRedirectionAddress(ch1Info.serialNo);
            // A directive takes priority: acl.txt is not opened at all in that case.
            if(smpAudDirectionRedirectAddress != null) {
                qualInfo.redirectionAddress = smpAudDirectionRedirectAddress;
                qualInfo.redirectionEnabled = true;
                logDebug("Have SMP aud directive: redirect to: " + smpAudDirectionRedirectAddress);
            }
            else {
                aclFile = new File(params.aclFilesParentDir, "acl.txt");
                stat = scanAclFile(aclFile, 6, ch1Info, qualInfo);
            }
            // Only reached as a failure when there is no directive. A directive counts as success
            // even though stat is still RES_NO_MATCH.
            if(stat != RES_OK && smpAudDirectionRedirectAddress == null) {
                if(stat == RES_NO_MATCH) {
                    result = RES_FILE_MISSING;
                    logDebug("No match in ACL files. Skipping Redirection.");
                } else {
                    logDebug("Invalid qualification mode: " + qualMode + ". Bailing out.");
                    result = RES_ERROR;
                }
            }
            else { // Found a matching ACL string or an SMP aud directive.
                // The address comes either from the directive or from the redir= action in the
                // ACL.
                if (qualInfo.redirectionEnabled) {
                    // Check this address is valid - Something should have been read, size limited to 48.
                    if (qualInfo.redirectionAddress.length() == 0 ||
                            qualInfo.redirectionAddress.length() > 48) {
                        // No good, skip the redirection.
                        logDebug("Invalid length: " + qualInfo.redirectionAddress.length() +
                                " of redirection address: " + qualInfo.redirectionAddress + ". Skipping redirection.");
                        qualInfo.redirectionEnabled = false;
                    } else {
                        logDebug("Redirection enabled. Target will be redirected to: " + qualInfo.redirectionAddress);
                    }
                } else {
                    logDebug("No Redirection scheduled.");
                }
            }
        }
        return result;
    }
    /**
     * Returns RES_OK when a line matches both the device and an action for qualMode, RES_NO_MATCH
     * when the whole file has no such line, RES_FILE_MISSING when the file is absent, and
     * RES_ERROR otherwise. As side effects, scanAclString fills qualInfo for the matching line.
     */
    private int scanAclFile(File aclFile, int qualMode, IpacsProtocolConstants.TargetInfo ch1Info, IpacsProtocolConstants.QualInfo qualInfo) {
        int result = RES_OK;
        boolean done = false;
        boolean itemFound = false;
        String str;

        // Opening sets aclBufferedStream, which the read and close calls below use.
        result = openAclFile(aclFile);
        if(result == RES_ERROR) {
            logDebug("Failed to open ACL file: " + aclFile.getPath() + ". Bailing out.");
        }
        else if(result == RES_FILE_MISSING) {
            logDebug("ACL file: " + aclFile.getPath() + " does not exist. Bailing out.");
        }
        if(result == RES_OK) {
            done = false;
            // Runs until a matching line, end of file, or an error. Any error from scanAclString,
            // such as a line with too few fields, ends the whole scan rather than just that line.
            while(!done && result == RES_OK) {
                str = readAclFile(aclFile, aclBufferedStream);
                // readAclFile returns null only on an IOException, because end of stream is
                // reported as the string "EOF".
                if(str == null) {
                    logDebug("Error - reading ACL file failed. Bailing out.");
                    result = RES_ERROR;
                }
                else if(str.compareTo("EOF") != 0) {
                    logTrace("");
                    logTrace("Read line: " + str + " from ACL file.");
                    // Skip empty lines.
                    if(str.length() > 0 ) {
                        // Remove all whitespace from the line.
                        str = str.replaceAll("\\s+","");
                        // Ignore commented out lines - first char == ';'
                        if(str.length() > 0 && str.charAt(0) != ';') {
                            result = scanAclString(str, qualMode, ch1Info, qualInfo);
                            if(result == RES_OK) {
                                logDebug("Found device parameter match with ACL string: " + str);
                                itemFound = true;
                                done = true;
                            }
                            else if(result == RES_NO_MATCH) {
                                // The device or action did not match on this line, so the result
                                // is reset to keep the loop going to the next line.
                                result = RES_OK;
                            }
                        }
                    }
                }
                else {
                    done = true;
                    logTrace("End of file. Bailing out.");
                }
            }
            // On an error the stream is closed, but the close result is dropped so the original
            // error code is returned.
            if(result != RES_OK) {
                // Close the file also on error, keeping the error result
                closeAclFile(aclFile, aclBufferedStream);
            }
        }
        // Reached after a match or at end of file. A failed close turns an otherwise good scan
        // into RES_ERROR.
        if(result == RES_OK) {
            result = closeAclFile(aclFile, aclBufferedStream);
            if(result != RES_OK) {
                logDebug("Error - closing ACL file failed. Bailing out.");
            }
        }
        // Reaching end of file without any matching line becomes RES_NO_MATCH.
        if(result == RES_OK && itemFound == false) {
            result = RES_NO_MATCH;
        }
        return result;
    }
    /**
     * Checks one whitespace-free ACL line with the fields event, serial, hwType, customer,
     * district, medicalAlarmCode, medicalReceiver and action. It returns RES_OK only when every
     * field matches and the action is valid for qualMode, RES_NO_MATCH when any field or action
     * differs, and RES_ERROR for a malformed line.
     */
    private int scanAclString(String str, int qualMode, IpacsProtocolConstants.TargetInfo ch1Info, IpacsProtocolConstants.QualInfo qualInfo) {
        int result = RES_OK;
        int pos;
        int i;
        // The limit of 8 keeps any further commas inside the action field. For example,
        // "a,b,c,d,e,f,g,redir=x,y" gives an action of "redir=x,y".
        String[] parts = str.split(",", 8);
        String[] redirParts;

        // Fewer than eight fields is malformed and returns RES_ERROR, which aborts the scan of the
        // whole file.
        if(parts.length != 8) {
            logDebug("Error - invalid ACL file contents. Incorrect number of ACL control fields: " +
                    parts.length + ". String is: " + str + ". Bailing out.");
            result = RES_ERROR;
        }
        else {  // We have the expected number of ACL sub strings
            // Starts as no match, so an event token other than ta, op, ou or * leaves the line
            // unmatched.
            result = RES_NO_MATCH;
            pos = 0;
            logTrace("Splitted string[" + pos + "] for comparison: " + parts[pos]);
            // First field tells us which events we accept.
            parts[pos] = parts[pos].toLowerCase();
            if(parts[pos].compareTo("ta") == 0) {
                // Compared with fixed entries of ALARMTYPE_VALUES, entry 14 for ta, 13 for op and
                // 43 for ou.
                if(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14]) {
                    // OK we have the expected event type - set the result to OK
                    result = RES_OK;
                    logTrace("Found event type match: Test alarm.");
                }
            }
            else if(parts[pos].compareTo("op") == 0) {
                if(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[13]) {
                    result = RES_OK;  // Found a match
                    logTrace("Found event type match: Online Poll.");
                }
            }
            else if(parts[pos].compareTo("ou") == 0) {
                if(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[43]) {
                    result = RES_OK;  // Found a match
                    logTrace("Found event type match: Online Update.");
                }
            }
            else if(parts[pos].compareTo("*") == 0) {
                // Has to handle the case where the target provides a non recognized event type!
                if(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14] ||
                        ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[13] ||
                        ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[43]) {
                    result = RES_OK;  // Found a match
                    if(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14]) {
                        logTrace("Found event type match: Wildcard. (Test Alarm)");
                    }
                    else if(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[13]) {
                        logTrace("Found event type match: Wildcard. (Online Poll)");
                    }
                    else {
                        logTrace("Found event type match: Wildcard. (Online Update)");
                    }
                }
            }

            // Each field is compared only while all earlier ones matched. For example,
            // "ta,12*,769,*,*,*,*,main_up" matches a test-alarm target whose serial starts with 12
            // and whose hwType is 769; a lone "*" matches any value.
            if(result == RES_OK) {
                pos = 1;
                logTrace("Splitted string[" + pos + "] for comparison: " + parts[pos]);
                result = compareAclString(parts[pos], ch1Info.serialNo);
            }
            if(result == RES_OK) {
                pos = 2;
                logTrace("Splitted string[" + pos + "] for comparison: " + parts[pos]);
                // hwType is compared as a decimal string, so prefix wildcards such as "7*" also
                // work on it.
                result = compareAclString(parts[pos], Integer.toString(ch1Info.hwType));
            }
            if(result == RES_OK) {
                pos = 3;
                logTrace("Splitted string[" + pos + "] for comparison: " + parts[pos]);
                result = compareAclString(parts[pos], ch1Info.customer);
            }
            if(result == RES_OK) {
                pos = 4;
                logTrace("Splitted string[" + pos + "] for comparison: " + parts[pos]);
                result = compareAclString(parts[pos], ch1Info.district);
            }
            if(result == RES_OK) {
                pos = 5;
                logTrace("Splitted string[" + pos + "] for comparison: " + parts[pos]);
                result = compareAclString(parts[pos], ch1Info.medicalAlarmCode);
            }
            if(result == RES_OK) {
                pos = 6;
                logTrace("Splitted string[" + pos + "] for comparison: " + parts[pos]);
                result = compareAclString(parts[pos], ch1Info.medicalReceiver);
            }
            if(result == RES_OK) {
                // We now know that we have a device match, all that is left is to find what action we should take
                // depending on which type are we scanning for.
                pos = 7;
                // The action is lowercased before matching, so action keywords are
                // case-insensitive. A redirection address taken from this field also ends up in
                // lowercase.
                parts[pos] = parts[pos].toLowerCase();
                // Depending on the qualification mode we handle the string a bit differently
                switch(qualMode) {
                    // Main firmware action codes are 0 none, 1 always, 2 up, 3 down and 4 forced.
                    // main_menu_ctrl copies the menu value instead.
                    case 0: {
                        if (parts[pos].compareTo("main_none") == 0) {
                            qualInfo.mainFwUpdateMode = 0;
                            logDebug("Found action: Main FW Update None in ACL file.");
                        } else if (parts[pos].compareTo("main_up") == 0) {
                            qualInfo.mainFwUpdateMode = 2;
                            logDebug("Found action: Main FW Upgrade in ACL file.");
                        } else if (parts[pos].compareTo("main_down") == 0) {
                            qualInfo.mainFwUpdateMode = 3;
                            logDebug("Found action: Main FW Downgrade in ACL file.");
                        } else if (parts[pos].compareTo("main_always") == 0) {
                            qualInfo.mainFwUpdateMode = 1;
                            logDebug("Found action: Main FW Always Update in ACL file.");
                        } else if (parts[pos].compareTo("main_forced") == 0) {
                            qualInfo.mainFwUpdateMode = 4;
                            logDebug("Found action: Main FW Forced Update in ACL file.");
                        } else if (parts[pos].compareTo("main_menu_ctrl") == 0) {
                            // Set the mode to the same value as the mode controlled by the params/menu.
                            qualInfo.mainFwUpdateMode = params.mainFwUpdateMode;
                            logDebug("Main FW update action controlled by menu parameters. Action defined: " +
                                    qualInfo.mainFwUpdateMode);
                        } else {
                            // An action for another mode, or an unknown action, makes the line a
                            // no match, so the scan goes on to later lines even though the device
                            // matched.
                            result = RES_NO_MATCH;
                        }
                        break;
                    } // end main FW
                    // Uses the same codes as main firmware, with the aux_ prefix, and writes
                    // auxFwUpdateMode.
                    case 1: {
                        if (parts[pos].compareTo("aux_none") == 0) {
                            qualInfo.auxFwUpdateMode = 0;
                            logDebug("Found action: Aux FW Update None in ACL file.");
                        } else if (parts[pos].compareTo("aux_up") == 0) {
                            qualInfo.auxFwUpdateMode = 2;
                            logDebug("Found action: Aux FW Upgrade in ACL file.");
                        } else if (parts[pos].compareTo("aux_down") == 0) {
                            qualInfo.auxFwUpdateMode = 3;
                            logDebug("Found action: Aux FW Downgrade in ACL file.");
                        } else if (parts[pos].compareTo("aux_always") == 0) {
                            qualInfo.auxFwUpdateMode = 1;
                            logDebug("Found action: Aux FW Always Update in ACL file.");
                        } else if (parts[pos].compareTo("aux_forced") == 0) {
                            qualInfo.auxFwUpdateMode = 4;
                            logDebug("Found action: Aux FW Forced Update in ACL file.");
                        } else if (parts[pos].compareTo("aux_menu_ctrl") == 0) {
                            // Set the mode to the same value as the mode controlled by the params/menu.
                            qualInfo.auxFwUpdateMode = params.auxFwUpdateMode;
                            logDebug("Aux FW update action controlled by menu parameters. Action defined: " +
                                    qualInfo.auxFwUpdateMode);
                        } else {
                            result = RES_NO_MATCH;
                        }
                        break;
                    } // end aux FW
                    // Teleprog modes are 1 read, 2 write and 3 both. With tep_menu_ctrl the value
                    // comes from params unchecked.
                    case 2: {
                        if (parts[pos].compareTo("tep_read") == 0) {
                            qualInfo.teleProgMode = 1;
                            logDebug("Found action: Teleprog Read in ACL file.");
                        } else if (parts[pos].compareTo("tep_write") == 0) {
                            qualInfo.teleProgMode = 2;
                            logDebug("Found action: Teleprog Write in ACL file.");
                        } else if (parts[pos].compareTo("tep_read_write") == 0) {
                            qualInfo.teleProgMode = 3;
                            logDebug("Found action: Teleprog Read and Write in ACL file.");
                        } else if (parts[pos].compareTo("tep_menu_ctrl") == 0) {
                            // Set the mode to the same value as the mode controlled by the params/menu.
                            qualInfo.teleProgMode = params.teleProgMode;
                            logDebug("Teleprog controlled by menu parameters. Action defined: " +
                                    qualInfo.teleProgMode);
                        } else {
                            result = RES_NO_MATCH;
                        }
                        break;
                    } // end teleprog
                    case 3: {
                        if(parts[pos].compareTo("ltf_enable") == 0) {
                            qualInfo.logTransferEnabled = true;
                            logDebug("Found action: Log Transfer Enable in ACL file.");
                        } else if(parts[pos].compareTo("ltf_menu_ctrl") == 0) {
                            // Set the mode to the same value as the mode controlled by the params/menu.
                            qualInfo.logTransferEnabled = params.enableAudLogTransfer;
                            logDebug("Log transfer controlled by menu parameters. Action defined: " +
                                    qualInfo.logTransferEnabled);
                        } else {
                            result = RES_NO_MATCH;
                        }
                        break;
                    } // end log transfer
                    // Special action: either the menu-selected index or a command named in
                    // sacCommands, whose index becomes specialActionMode and is marked in
                    // sacModeFlags.
                    case 4: {
                        if(parts[pos].compareTo("sac_menu_ctrl") == 0) {
                            // The menu value must be above 0 and below the number of sacCommands
                            // entries. Otherwise the result is RES_ERROR, which stops the scan.
                            // This path does not check sacModeFlags before setting the flag.
                            if(params.specialActionMode > 0 && params.specialActionMode < IpacsProtocolConstants.sacCommands.length) {
                                qualInfo.specialActionMode = params.specialActionMode;
                                qualInfo.sacModeFlags[params.specialActionMode] = true;
                                logDebug("Special Action controlled by menu parameters. Action defined: " +
                                        qualInfo.specialActionMode);
                            }
                            else {
                                logDebug("Error: Special action controlled by menu parameters but invalid value selected: " +
                                        params.specialActionMode + ". Bailing out.");
                                result = RES_ERROR;
                            }
                        } else {
                            result = RES_NO_MATCH;
                            // The first sacCommands row whose first column equals the action
                            // selects that index. Since the action is lowercased, only lowercase
                            // command names can match.
                            for(i = 0; i < IpacsProtocolConstants.sacCommands.length; i++) {
                                if(parts[pos].compareTo(IpacsProtocolConstants.sacCommands[i][0]) == 0) {
                                    // A flag that is already set, either from a directive or from
                                    // an earlier call with the same qualInfo, leaves this line
                                    // unmatched so that later lines can supply a different action.
                                    if(qualInfo.sacModeFlags[i] == false) {
                                        qualInfo.sacModeFlags[i] = true;
                                        qualInfo.specialActionMode = i;
                                        logDebug("Found special action: "
                                                + IpacsProtocolConstants.sacCommands[i][1] + " in ACL file");
                                        result = RES_OK;
                                    } else {
                                        logDebug("Found special action: "
                                                + IpacsProtocolConstants.sacCommands[i][1] + " but action already carried out. Skipping action.");
                                    }
                                    break; // No need to search more
                                }
                            } // End for(i
                        }
                        break;
                    } // end special action
                    case 5: {
                        // rar_enable turns reading on. rar_menu_ctrl copies the menu setting,
                        // which may be false even though the line matched.
                        if (parts[pos].compareTo("rar_enable") == 0) {
                            qualInfo.ramAreaReadEnabled = true;
                            logDebug("Found action: Ram area read enabled in ACL file.");
                        } else if (parts[pos].compareTo("rar_menu_ctrl") == 0) {
                            // Set the mode to the same value as the mode controlled by the params/menu.
                            qualInfo.ramAreaReadEnabled = params.enableAudRamAreaRead;
                            logDebug("Ram aread read controlled by menu parameters. Action defined: " +
                                    qualInfo.ramAreaReadDir);
                        } else {
                            result = RES_NO_MATCH;
                        }
                        break;
                    } // end ram area read
                    case 6: {
                        // Any action containing "redir=" counts. The address is everything after
                        // the first '=', so "redir=abc" gives "abc".
                        if (parts[pos].indexOf("redir=") >= 0) {
                            logDebug("Found \"redir=\" command at pos: " + this.pos + ". String is: " + parts[pos]);
                            // We got an "redir=" command in the ACL for the device.
                            // Let us try to find the address where the device should be redirected - the part after the '='...
                            redirParts = parts[pos].split("=",2);
                            // With a limit of 2, the split returns two parts whenever a '=' is
                            // present, so this branch is reached only if the split finds no '='.
                            if (redirParts.length != 2) {
                                logDebug("Error - invalid ACL file contents - missing redirection address info. String is: " + parts[pos] + ". Bailing out.");
                                result = RES_ERROR;
                            } else {
                                qualInfo.redirectionEnabled = true;
                                qualInfo.redirectionAddress = redirParts[1];
                                logDebug("Found IPACS redirection to address: " + qualInfo.redirectionAddress + " in ACL file.");
                            }
                        }
                        else {
                            logTrace("\"redir=\" command not present. I.e. no match for the redirection command.");
                            result = RES_NO_MATCH;
                        }
                        break;
            }
                    // targetQualification passes only modes 0 to 6, so this branch is reached only
                    // through some other call.
                    default: {
                    logDebug("Invalid qualification mode: " + qualMode + ". Bailing out.");
                    result = RES_ERROR;
                    break;
                }

             } // End switch(qualMode)
            }
        } // End else - we had the correct number of splitted sub-strings
        return result;
    }
    /**
     * Compares case-insensitively and returns RES_OK or RES_NO_MATCH. deviceStr must not be null,
     * because toLowerCase is called on it.
     */
    private int compareAclString(String aclStr, String deviceStr) {
        int result = RES_OK;
        int pos;

        aclStr = aclStr.toLowerCase(); // For case insensitive compare
        deviceStr = deviceStr.toLowerCase(); // For case insensitive compare
        // Only the first '*' matters. Both strings are cut to the part before it, and anything
        // after it in the ACL string is ignored, so "12*34" acts like "12*".
        pos = aclStr.indexOf("*");
        if(pos >= 0) {
            logTrace("Wildcard comparison. Original ACL string: " + aclStr + " original device string: " + deviceStr);
            aclStr = aclStr.substring(0, pos);
            // The device string must be at least as long as the prefix for substring to work. For
            // example, ACL "ab*" against device "a" gives prefix length 2, which exceeds length 1,
            // so there is no match.
            if(deviceStr.length() < pos) {
                // The device string is shorter than the ACL string, obviously not a match - since only the
                // part of the ACL string up to the wildcard position should be matched
                logDebug("Device string is shorter (length: " + deviceStr.length() +
                        ") than ACL string after wildcard adjustment: " + aclStr +
                        ". Obviously not a match, skipping comparison");
                result = RES_NO_MATCH;
            }
            else {
                // Continuing that example, device "abc12" is cut to "ab" and then equals the ACL
                // prefix, so it matches.
                deviceStr = deviceStr.substring(0, pos);
                logTrace("ACL string after wildcard adjustment: " + aclStr +
                        " device string after wildcard adjustment: " + deviceStr);
            }
        }
        else {
            logDebug("Non wildcard comparison. ACL string for comparison: " + aclStr +
                    " device string: " + deviceStr);
        }
        if(result == RES_OK) {
            if(aclStr.compareTo(deviceStr) != 0) {
                // No match
                logDebug("No match. ACL str: " + aclStr + " device str: " + deviceStr);
                result = RES_NO_MATCH;
            }
            else {
                logTrace("Match! ACL str: " + aclStr + " device str: " + deviceStr);
            }
        }
        return result;
    }
    /**
     * Checks for the file first so that absence can be reported as RES_FILE_MISSING. Any exception
     * while opening, such as an unreadable file, leaves the result at RES_ERROR.
     */
    private int openAclFile(File file) {
        int result = RES_ERROR;

        try {
            if(file.exists()) {
                // Replaces the shared reader that the later read and close calls use.
                aclBufferedStream = new BufferedReader(new FileReader(file));
                result = RES_OK;
                logDebug("Successfully opened ACL file: " + file.getPath());
            }
            else {
                result = RES_FILE_MISSING;
                logDebug("ACL file: " + file.getPath() + " does not exist.");
            }
        } catch(Exception e) {
            logDebug("Error opening ACL file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }
    /**
     * Returns the next line, "EOF" at the end of the stream, or null after an IOException. The
     * caller tells these three cases apart.
     */
    private String readAclFile(File file, BufferedReader inStream) {
        String str = null;

        try {
            str = inStream.readLine();
            if(str == null) {
                str = "EOF";
            }
        } catch(IOException e) {
            logDebug("Error reading ACL file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return str;
    }
    /**
     * A null stream counts as a successful close. Only an exception from close gives RES_ERROR.
     */
    private int closeAclFile(File file, BufferedReader inStream) {
        int result = RES_ERROR;

        try {
            if(inStream != null) {
                inStream.close();
                logDebug("Successfully closed the ACL file: " + file.getPath());
            }
            result = RES_OK;
        }
        catch(Exception e) {
            logDebug("Error closing ACL file: " + file.getPath() + ". Error message: " + e.getMessage());
        }
        return result;
    }
    /**
     * Canonical paths resolve "." and ".." segments and symbolic links before the parent of file
     * is compared with dir. An IOException counts as "not inside", which callers treat as an
     * invalid serial number.
     */
    private boolean isFileInDir(File dir, File file) {
        try {
            return dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch(IOException e) {
            return false;
        }
    }
    /**
     * Every debug line carries the class name and pos, so output from several instances can be
     * told apart.
     */
    private void logDebug(String str) {
        logger.debug("IpacsAudTargetQualification[" + pos + "]: " + str);
    }
    /**
     * Trace level holds the per-line and per-field detail of the ACL scan.
     */
    private void logTrace(String str) {
        logger.trace("IpacsAudTargetQualification[" + pos + "]: " + str);
    }
}
