/*
 * Loads key-value settings from an XML properties file or from a database table named by a
 * subclass, and offers typed lookups with defaults. If the XML file exists, it is read, saved to
 * the database and then deleted, so later constructions read from the database instead.
 * getDatabaseTableName is called from the constructor, before subclass fields are initialised, so
 * overrides must not depend on them. Every lookup returns the caller's default when nothing was
 * loaded, when the key is missing, or when the value cannot be parsed.
 */
package se.dravavia.dm80.common.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

public abstract class SettingsHandler {

    /**
     * Stays null when the XML file exists but cannot be read; every getter checks for this and
     * returns its default.
     */
    private Properties prop;
    protected final SttLogger logger = SttLogger.getUnManagedLogger(getClass());

    protected SettingsHandler(Properties properties) {
        // Properties(Properties) uses the argument as a defaults table rather than copying it, so
        // getProperty falls through to the passed object for keys not set here.
        this.prop = new Properties(properties);
    }

    protected SettingsHandler(String file) {
        File xmlFile = new File(file);
        if(xmlFile.exists()) {
            prop = readPropertiesFromXmlFile(file);

            // If not null - the XML file was read
            if(prop != null) {
                // Actually do migrate (aka store in DB and then delete XML file)
                handleDatabaseMigration(prop, xmlFile);
            }
        }
        else {
            // With no XML file, settings come only from the database; a null table name or a
            // failed load leaves an empty set.
            prop = getPropertiesFromDatabase();
        }
    }

    @Nullable
    protected String getDatabaseTableName() {
        // Null means there is no database table, which turns off both migration and database
        // loading.
        return null;
    }

    private void handleDatabaseMigration(Properties properties, File file) {
        String tableName = getDatabaseTableName();
        // With no table the XML file is left in place, so it is read again on every construction.
        if(tableName == null) {
            return;
        }
        try (DbApi dbApi = new DbApi()) {
            dbApi.saveSettings(tableName, properties);
            // The delete runs only after saveSettings returns normally; an SQLException skips it,
            // so the XML file remains and migration is retried next time.
            file.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private Properties getPropertiesFromDatabase() {
        Properties properties = new Properties();

        String tableName = getDatabaseTableName();
        if(tableName == null) {
            return properties;
        }

        try (DbApi dbApi = new DbApi()) {
            dbApi.loadSettings(tableName, properties);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return properties;
    }

    private Properties readPropertiesFromXmlFile(String file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            Properties properties = new Properties();
            properties.loadFromXML(fis);
            return properties;
        } catch (IOException e) {
            logger.error("Was not able to read settings file: " + file + ".", e);
        }
        // Null tells the constructor to skip migration, leaving prop null.
        return null;
    }

    protected int getInteger(String key, int defaultValue) {
        if (prop == null)
            return defaultValue;

        String value = prop.getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (java.lang.NumberFormatException e) {
                logger.notice("Invalid format on Key: " + key + " returning default value: "
                        + defaultValue);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        if (prop == null)
            return defaultValue;

        String value = prop.getProperty(key);
        if (value == null)
            return defaultValue;

        if (value.equalsIgnoreCase("true"))
            return true;

        if (value.equalsIgnoreCase("false"))
            return false;

        // Values other than true or false are parsed as integers, and only 1 counts as true. For
        // example "1" gives true, while "0" or "2" give false. An unparsable value such as "yes"
        // falls back to the default, passed in as 1 or 0.
        return 1 == getInteger(key, defaultValue ? 1 : 0);
    }

    protected String getString(String key, String defaultValue) {
        if (prop == null)
            return defaultValue;

        String value = prop.getProperty(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }
}
