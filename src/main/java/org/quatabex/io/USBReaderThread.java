package org.quatabex.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.quatabex.data.Util;

/**
 * USBReaderThread stores received bytes in a file with extension .ubx in the PiLogger folder.
 */
public class USBReaderThread extends Thread {

    public static final String FILE_EXTENSION = ".ubx";
    private InputStream in;
    private FileOutputStream outputStream;

    /**
     * We don't really care about which port, or what baud rate, at this point.
     *
     * @param in stream of bytes received from the GPS
     * @throws IOException if the log file cannot be opened
     */
    public USBReaderThread( InputStream in ) throws IOException {
        super("USBReaderThread");
        this.in = in;
        makeFile();
    }

    /**
     * Prepares a new time-stamped log file in '/home/pi/Documents/PiLogger'.
     * If that folder does not exist and cannot be created, the folder 'PiLogger' relative to the working folder is used.
     */
    private void makeFile() throws IOException {

        Date date = new Date();
        // Named to the second in local time, so two files made in the same second share a name.
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        df.setTimeZone(TimeZone.getDefault());
        String filename = df.format( date ) + "_PiLogger" + FILE_EXTENSION;
        File myDir = new File( "/home/pi/Documents/PiLogger" );
        if(!myDir.exists()) {
            // mkdirs also returns false when the folder already exists, so the second message can
            // appear while 'PiLogger' is usable.
            if ( !myDir.mkdirs() ) {
                Util.log("Creating folder '" + myDir + " failed.");
                myDir = new File( "PiLogger" );
                if ( !myDir.mkdirs() ) {
                    Util.log(".. and creating folder '" + myDir + " failed.");
                }
            }
        }
        File file = new File(myDir, filename);

        if ( file.createNewFile() ) {
            Util.log( "Created log file " + file.getAbsolutePath() );
        } else {
            // This is only logged. The stream below still opens the file and truncates any
            // existing content.
            Util.log("Log file " + file.getAbsolutePath() + " already existed or could not be created.");
        }

        outputStream = new FileOutputStream( file );
    }

    private void closeOutput() {
        Util.log("----- closeOutput ---- " + outputStream);
        if ( outputStream != null ) {
            try {
                outputStream.close();
            } catch ( IOException e ) {
                e.printStackTrace(System.err);
            }
            // Set to null so a second call does nothing.
            outputStream = null;
        }
    }

    /**
     * Copies everything read from the input to the log file until the input ends.
     */
    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = this.in.read(buffer)) > -1) {
                // read may return 0, and only -1 ends the loop.
                if (len > 0) {
                    outputStream.write(buffer, 0, len);
                    // Flushed per chunk so the data read so far is on disk if the process stops.
                    outputStream.flush();
                }
            }
        } catch ( IOException e ) {
            e.printStackTrace(System.out);
        }
        // Runs both on normal end and after an IOException. The input stream is left to
        // GPSHandler, which closes the port after join.
        closeOutput();
    }

}
