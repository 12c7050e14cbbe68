/*
 * Constants shared by the SMP code: blob type ids sent as blobTypeId, page paths appended to a
 * server URL, local directories for blob files, and timeouts.
 */
package se.dravavia.dm80.common.smp;

public class SmpConstants {

    /*
     * BLOB_TYPE - defines different types of blobs that can be transferred.
     */
    // Regular LogFile
    public static final int BLOB_TYPE_LOG = 0;
    // Firmware
    public static final int BLOB_TYPE_FIRMWARE = 1;
    // Configuration settings
    public static final int BLOB_TYPE_SETTINGS = 2;

    public static final String SMP_BLOB_PAGEADDRESS = "/API/Blob.ashx";
    public static final String SMP_ALARM_PAGEADDRESS = "/API/Alarm.ashx";
    /**
     * Unlike the other page paths, this one already carries the command as a query string.
     */
    public static final String SMP_DIAGNOSTICS_PAGEADDRESS = "/API/Alarm.ashx?command=AddDiagnostics";

    private static final String LIBDIR = "/var/lib/dm80";
    /**
     * These directories end with "/" because file names are appended by plain concatenation, as in
     * SmpFileHandling.makeReadSettingFilePath.
     */
    public static final String DM80_FILESYSTEM_BLOB_LOG_PATH = LIBDIR + "/audfiles/log-transfers/";
    public static final String DM80_FILESYSTEM_READ_BLOB_SETTINGS_PATH = LIBDIR + "/audfiles/teleprog-reads/";
    public static final String DM80_FILESYSTEM_WRITE_BLOB_SETTINGS_PATH = LIBDIR + "/audfiles/teleprog-jobs/";
    public static final String DM80_FILESYSTEM_READ_RAM_AREA_PATH = LIBDIR + "/audfiles/ramarea-reads/";

    /**
     * Units are milliseconds, as the _Ms and _MS suffixes show.
     */
    public static final int SMP_PING_BUFFERED_OVERFLOW_BUFFER_CHECK_INTERVAL_Ms = 1000;
    public static final int SMP_STATISTICS_CONNECT_TIMEOUT_MS = 5000;
    public static final int SMP_STATISTICS_READ_TIMEOUT_MS = 120000;

    public static final String SMP_STATISTICS_PAGEADDRESS = "/API/StatisticalReports.ashx";
}
