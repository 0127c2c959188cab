/*
 * Finds the GPS among the serial ports whose names match a configured list and opens it at 115200
 * baud, 8N1. It may then send the UBX init messages, and afterwards copies everything it receives
 * to a log file on a reader thread. connect must run before captureGpsData, because it sets the
 * serialPort field that captureGpsData uses. connect blocks, polling every four seconds, until a
 * matching port appears.
 */
package org.quatabex.io;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.quatabex.data.Settings;
import org.quatabex.data.Util;

public class GPSHandler {

    public static final String INIT_UBLOX_SETTINGS_KEY = "init_ublox";

    /**
     * These names are used only when the settings have no "port_names" entry; a settings value is
     * split on single quotes, for example "/dev/ttyUSB0'/dev/ttyACM0".
     */
    static final String[] DEFAULT_PORT_NAMES = new String[]{
            "/dev/cu.usbmodem1411", "/dev/ttyUSB0", "/dev/ttyACM0"
    };


    public static final String PORT_NAMES_SETTINGS_KEY = "port_names";
    public static final String DEBUG_PORTS_SETTINGS_KEY = "debug_ports";

    /**
     * This initializer runs at construction and calls getSettings() on the result, so
     * Settings.initialize must have run first or this throws a NullPointerException.
     */
    private String[] portNames =
            Settings.getSettings().getStringArray(PORT_NAMES_SETTINGS_KEY, DEFAULT_PORT_NAMES);

    private SerialPort serialPort;

    public GPSHandler() {
        Util.log("Port names: " + Arrays.asList(portNames));
    }

    public void connect() throws IOException, PortInUseException {
        CommPortIdentifier portId = null;
        // Ports are listed only on failed searches numbered up to this value, and only when that
        // try is also logged; the default of 1 lists them on the first failure alone.
        int debugPorts = Settings.getSettings().getInt(DEBUG_PORTS_SETTINGS_KEY, 1);
        // stp is the interval, in tries, between log messages: the first try logs and sets stp to
        // 5, try 5 sets it to 25, and try 25 caps it at 60, so logs appear at tries 1, 5, 25, 60,
        // 120 and so on.
        int stp = 1, findTry = 0;
        while ( portId == null ) {
            try {
                portId = findGps();
            } catch ( NoSuchPortException e ) {
                findTry++;
                if ( findTry % stp == 0 ) {
                    Util.log("\nNo USB dongle found (" + findTry + " tries), waiting for GPS to be plugged in ");
                    if ( stp < 60 ) {
                        stp = Math.min( 60, stp*5 );
                    }
                    if ( findTry <= debugPorts ) {
                        showPorts();
                    }
                }
                try {
                    // An interrupt is ignored and the search keeps going.
                    Thread.sleep( 4000 );
                } catch (InterruptedException e1) {
                }
            }
        }

        if ( portId.isCurrentlyOwned() ) {
            throw new IOException( "Error: Port is currently in use" );
        }

        // The class name is given as owner, with a 2000 ms open timeout; a PortInUseException from
        // here goes to the caller.
        CommPort commPort = portId.open(this.getClass().getName(), 2000);

        if ( commPort instanceof SerialPort ) {
            serialPort = (SerialPort) commPort;
        } else {
            throw new IOException( "Port is not a SerialPort: " + commPort );
        }

        try {
            // If setting these fails, it is only logged, and the port stays open with its previous
            // parameters.
            serialPort.setSerialPortParams( 115200,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
        } catch ( UnsupportedCommOperationException e ) {
            Util.log("Error setting serial port parameters: " + e);
        }
    }

    /**
     * Returns the first serial port in the library's enumeration order whose name equals any
     * entry; the order of portNames does not decide which match wins.
     */
    private CommPortIdentifier findGps() throws NoSuchPortException {
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while ( portList.hasMoreElements() ) {
            CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
            if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL){
                for ( String portName : portNames ) {
                    if ( portId.getName().equals( portName ) ) {
                        Util.log("*** Found GPS port " + portId.getName());
                        return portId;
                    }
                }
            }
        }
        throw new NoSuchPortException();
    }

    /**
     * An init failure is logged and reading still starts; this blocks until the reader thread
     * ends, then closes the port.
     */
    public void captureGpsData() throws IOException {

        try {
            initializeGps(serialPort.getOutputStream());
        } catch (IOException e) {
            Util.log("Error initializing GPS: " + e);
            e.printStackTrace(System.out);
        }

        // Start the Reader Thread
        InputStream in = serialPort.getInputStream();
        USBReaderThread readerThread = new USBReaderThread(in);
        readerThread.start();

        try {
            readerThread.join();
        } catch ( InterruptedException e ) {
            e.printStackTrace();
        }
        Util.log("\n --- serialReaderThread is done! ---" );

        serialPort.close();
        Util.log("Closed serial port");
    }

    private void initializeGps( OutputStream outputStream ) throws IOException {
        // The init messages are sent unless "init_ublox" is false, written in list order with no
        // wait for replies.
        if ( Settings.getSettings().getBoolean(INIT_UBLOX_SETTINGS_KEY, true) ) {
            List<byte[]> messages = UBX.getUbxInit();
            for ( byte[] message : messages ) {
                outputStream.write( message );
            }
            Util.log("Initialized GPS");
        }
    }

    /** Logs the names of all serial ports currently available. */
    void showPorts() {
        // The heading is printed whenever any port exists, even if none of them is serial.
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        if ( portList.hasMoreElements() ) {
            Util.log("Communication ports found: ");
            while ( portList.hasMoreElements() ) {
                CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
                if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL){
                    Util.log("Found port " + portId.getName());
                }
            }
        } else {
            Util.log("No communication ports found");
        }
    }
}
