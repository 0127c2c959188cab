package org.quatabex.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings file from one of several possible locations:
 *   the given path itself
 *   '/home/pi/Documents/PiLogger'
 *   '/home/pi/Documents/'
 *   the current working folder
 *
 * For the settings location, see findPropertiesFile().
 */
public class Settings extends Properties {

    /**
     * Null until initialize runs. Each call to initialize replaces it.
     */
    private static Settings settings;

    public static Settings initialize( String fileName ) {
        settings = new Settings(fileName);
        return settings;
    }

    public static Settings getSettings() {
        return settings;
    }

    private Settings( String fileName ) {
        InputStream is = null;
        try {
            is = findPropertiesFile( fileName );

            // A missing file leaves the properties empty, so every getter returns its default.
            if ( is != null ) {
                load( is );
            }
        } catch ( IOException e ) {
            Util.log("Error reading settings from file '" + fileName + "': " + e);
        } finally {
            if ( is != null ) {
                try {
                    is.close();
                } catch ( IOException e ) {
                    Util.log("Error closing settings file '" + fileName + "': " + e);
                }
            }
        }
    }


    /**
     * Finds fileName as given, or else in the following folders:
     *   '/home/pi/Documents/PiLogger'
     *   '/home/pi/Documents/'
     *   the current working folder
     * in that order.
     *
     * @param fileName The name of the file to find in one of the places listed above.
     * @return An input stream to the file, or null if it was not found.
     * @throws FileNotFoundException
     */
    private InputStream findPropertiesFile( String fileName )
            throws FileNotFoundException {
        String[] foldersToCheck = new String[] {
                "/home/pi/Documents/PiLogger",
                "/home/pi/Documents/",
                System.getProperty( "user.dir" )
        };

        InputStream inputStream = null;
        // A relative name is first resolved against the working folder, and the first existing
        // candidate wins.
        File propFile = new File( fileName );
        if ( !propFile.exists() ) {
            for ( String folderName : foldersToCheck ) {
                propFile = new File(folderName, fileName);
                if ( propFile.exists() ) {
                    break;
                }
            }
            if ( propFile.exists() ) {
                Util.log("Using settings file '" + propFile.getAbsolutePath() + "'");
            }
        } else {
            Util.log("Using settings file '" + fileName + "'");
        }

        if ( propFile.exists() ) {
            inputStream = new FileInputStream( propFile );
        } else {
            // When nothing is found, the path logged is the last candidate, the working folder.
            Util.log("Did not find settings file '" + propFile.getAbsolutePath() + "'");
        }
        return inputStream;
    }


    public int getInt(String key, int defaultValue) {
        String s = getProperty(key);
        // For example, "42" gives 42, while "abc" or " 42" (with a leading space) make parseInt
        // throw and give the default.
        int retValue = defaultValue;
        try {
            if (s != null) { // throws if it can't be converted
                retValue = Integer.parseInt(s);
            }
        } catch (RuntimeException e) {
            retValue = defaultValue;
        }
        return retValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String s = getProperty(key);
        boolean retValue = defaultValue;
        try {
            if (s != null) {
                // parseBoolean never throws. "TRUE" gives true, but any other present value, such
                // as "yes", gives false rather than the default.
                retValue = Boolean.parseBoolean(s);
            }
        } catch (RuntimeException e) {
            retValue = defaultValue;
        }
        return retValue;
    }


    /**
     * @param key The key of the string to get
     * @param defaultValue A default value, if retrieval from the settings file fails it will contain the default values.
     * @return The strings stored for the key, or the default values. The individual strings are separated by a single quote (').
     */
    public String[] getStringArray( String key, String[] defaultValue ) {
        String fileValue = getProperty(key);
        if ( fileValue == null ) {
            return defaultValue;
        } else {
            // For example, "a'b'c" gives {"a","b","c"}. split drops trailing empty pieces.
            return fileValue.split("'");
        }
    }

    public String getString( String key, String defaultValue ) {
        String fileValue = getProperty(key);
        if ( fileValue == null ) {
            return defaultValue;
        } else {
            return fileValue;
        }
    }
}
