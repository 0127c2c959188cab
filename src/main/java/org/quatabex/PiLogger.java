/*
 * Loads the settings, turns console logging on or off from them, and then connects to the GPS
 * serial port. It records the GPS data on the calling thread until the reader finishes.
 */
package org.quatabex;

import gnu.io.PortInUseException;

import java.io.IOException;

import org.quatabex.data.Settings;
import org.quatabex.data.Util;
import org.quatabex.io.GPSHandler;

public class PiLogger {

    public static void main( String[] args ) {
        try {
            new PiLogger();
        } catch ( IOException | PortInUseException e ) {
            e.printStackTrace();
        }
    }

    private PiLogger() throws IOException, PortInUseException  {
        Settings.initialize("PiLoggerSettings.txt");
        // Settings must be initialized first, because Util and GPSHandler both read
        // Settings.getSettings(); the current logging state is the default when the "debug" key is
        // absent.
        Util.setLogging(Settings.getSettings().getBoolean(Util.LOG_SETTINGS_KEY, Util.isLogging()));

        GPSHandler gpsHandler = new GPSHandler();
        gpsHandler.connect();
        gpsHandler.captureGpsData();
    }

}
