/*
 * File helpers for blob transfers: whole-file binary read and write, deletion, and naming of
 * per-serial settings files in the teleprog directories. A settings read builds up
 * "read-request-<serial>.bin" by appending chunks, can check its size, and then renames it to
 * "read-<serial>.bin", which marks the read as complete. Most errors are logged or printed rather
 * than thrown, so callers see them only as null, false or no effect.
 */
package se.dravavia.dm80.common.smp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import se.dravavia.dm80.common.logger.SttLogger;

public class SmpFileHandling {
    /**
     * File names are built as prefix + serial number + this postfix.
     */
    private static final String FILE_POSTFIX = ".bin";

    private static final String FILE_READ_PREFIX = "read-";
    /**
     * Request files share the "read-" start with finished read files, which keeps them in the same
     * naming family.
     */
    private static final String FILE_READ_REQUEST_PREFIX = FILE_READ_PREFIX + "request-";
    private static final String FILE_WRITE_PREFIX = "write-";


    /*
     * readBinaryFile - reads a binary file from path
     *
     * @param - aInputFileName the name of the file to read from
     *
     * @return - will return the read binary file The caller should take care of casting this
     * binary array if the content was written by different arrays (byte, float, int, char)
     * for example
     */
    public static byte[] readBinaryFile(String aInputFileName, SttLogger logger) {
        // Null is returned for an empty file, a missing one (File.length gives 0), or a failed
        // read; callers cannot tell these cases apart.
        byte[] result = null;
        InputStream input = null;
        try {
            logger.debug("Reading in binary file named : " + aInputFileName);
            File file = new File(aInputFileName);
            logger.debug("File size: " + file.length());

            // Handle this special case first, as we don't want to create a large
            // byte array
            // when we expect the file to be empty
            if (file.length() == 0) {
                return null;
            }

            // create byte array with same length as file's length
            result = new byte[(int) file.length()];

            input = new BufferedInputStream(new FileInputStream(file));

            int totalBytesRead = 0;
            // A single read may return fewer bytes than asked for, so reading repeats until the
            // array is full. A return of 0 simply tries again.
            while (totalBytesRead < result.length) {
                int bytesRemaining = result.length - totalBytesRead;
                // input.read() returns -1, 0, or more :
                int bytesRead = input.read(result, totalBytesRead, bytesRemaining);
                if (bytesRead > 0) {
                    totalBytesRead = totalBytesRead + bytesRead;
                } else if (bytesRead < 0) {
                    // Reached if the file shrank after its length was taken; the catch below turns
                    // this into a null result.
                    throw new IOException("End of stream reached before file was fully read");
                }
            }

        } catch (Exception e) {
            result = null;
            logger.error("Error readBinaryFile because: " + e.getMessage());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {

            }
        }

        return result;
    }

    /**
     * Only regular files are deleted; a directory or missing path is logged and left alone. The
     * outcome is logged, never returned.
     */
    public static void deleteFile(String pathToBlobLog, SttLogger logger) {
        File f = null;
        boolean success = false;

        try {
            f = new File(pathToBlobLog);

            // make sure the file exists and isn't a directory
            if (f.exists() && !f.isDirectory()) {

                success = f.delete();

                if (success) {
                    logger.info("File: " + pathToBlobLog + " was deleted");
                } else {
                    logger.info("File: " + pathToBlobLog + " COULD NOT be deleted");
                }
            } else {
                logger.info("No file exists, nothing to delete");
            }
        } catch (Exception e) {
            logger.error("Error deleting " + pathToBlobLog + " because: " + e.getMessage());
        }
    }

    /**
     * Returns true only if the whole array was written. Directories are created as needed, and an
     * existing file is overwritten. A null array or a failed open is caught and returns false.
     */
    public static boolean createBinaryFile(SttLogger logger, String path, String filename, byte[] data) {
        boolean resultSuccessful = false;

        FileOutputStream output = null;
        try {
            File pathFile = new File(path);
            if (!pathFile.exists()) {

                logger.debug("Creating folder: " + path);
                pathFile.mkdirs();
                logger.debug("Path creation successful");
            }

            logger.debug("Writing to binary file named : " + filename);
            File file = new File(path, filename);

            output = new FileOutputStream(file);

            output.write(data);
            resultSuccessful = true;
            logger.debug("File written successfully");
        } catch (Exception e) {
            resultSuccessful = false;
            logger.error("Error createBinaryFile because: " + e.getMessage());
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                // ignore
            }
        }
        return resultSuccessful;
    }

    /**
     * For serial "123" this gives "/var/lib/dm80/audfiles/teleprog-reads/read-123.bin", the
     * finished read file.
     */
    public static String makeReadSettingFilePath(String serialNumber) {
        String path = SmpConstants.DM80_FILESYSTEM_READ_BLOB_SETTINGS_PATH;
        String filename = FILE_READ_PREFIX + serialNumber + FILE_POSTFIX;

        String completeFilePath = path + filename;
        return completeFilePath;
    }

    /**
     * Same directory as the finished file; for serial "123" the name is "read-request-123.bin".
     */
    private static String makeReadSettingsRequestFilePath(String serialNumber) {
        String path = SmpConstants.DM80_FILESYSTEM_READ_BLOB_SETTINGS_PATH;
        String filename = FILE_READ_REQUEST_PREFIX + serialNumber + FILE_POSTFIX;

        String completeFilePath = path + filename;
        return completeFilePath;
    }

    public static void createRequestReadSettingsFile(String serialNumber) {
        try {
            String filePath = SmpFileHandling.makeReadSettingsRequestFilePath(serialNumber);

            File f = new File(filePath);
            // Parent directories are created first so createNewFile can succeed. If the file
            // already exists, createNewFile leaves it and its content unchanged.
            f.getParentFile().mkdirs();
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * The same write-settings filename is used for every request of a serial
     * number
     */
    public static String createSettingsFilename(String serialNumber) {
        // Only the file name is returned, with no directory; callers must join it with a directory
        // themselves.
        String filename = FILE_WRITE_PREFIX + serialNumber + FILE_POSTFIX;
        return filename;
    }

    /*
     * Checks if the settings request file exists on the filesystem
     *
     * returns True if the file exists, otherwise False
     *
     */
    public static boolean settingsRequestFileExist(String serialNumber) {
        String filePath = makeReadSettingsRequestFilePath(serialNumber);
        File f = new File(filePath);

        return f.exists();
    }

    public static long sizeOfRequestReadSettingsFile(String serialNumber) {
        String filePath = makeReadSettingsRequestFilePath(serialNumber);

        File f = new File(filePath);
        // Also returns 0 when the request file does not exist, so 0 cannot tell an empty file from
        // a missing one.
        return f.length();

    }

    public static void appendToBinaryRequestSettingsFile(String serialNumber, byte[] arrayRead, int length) throws IOException {
        FileOutputStream output = null;

        try {
            String filePath = makeReadSettingsRequestFilePath(serialNumber);
            // Append mode adds each chunk after the earlier ones, and creates the file if it is
            // absent but its directory exists.
            output = new FileOutputStream(filePath, true);
            // All of arrayRead is appended. Exceptions from opening or writing are caught and
            // printed below, so they do not reach the caller.
            output.write(arrayRead);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ex) {

                }
            }
        }
    }

    /*
     * Renames the read-request settings file to the read settings file
     */
    public static void renameRequestFileToFlashFile(String serialNumber) {
        String fromFilePath = makeReadSettingsRequestFilePath(serialNumber);
        String toFilePath = makeReadSettingFilePath(serialNumber);

        File srcFile = new File(fromFilePath);
        File destFile = new File(toFilePath);

        // Moving the file to its read-<serial>.bin name marks the read as finished. If the rename
        // fails, the request file stays in place and nothing is reported.
        srcFile.renameTo(destFile);
    }
}
