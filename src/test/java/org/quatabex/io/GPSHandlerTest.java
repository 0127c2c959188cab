/*
 * Runs GPSHandler end to end against a pseudo-terminal made by socat: connect and captureGpsData
 * block on a worker thread while the test, acting as the GPS, reads the UBX init messages, checks
 * the rate they set, then writes random bytes and closes the line. The bytes must then appear,
 * unchanged, in exactly one new .ubx file.
 */
package org.quatabex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quatabex.data.Settings;

/** Plays the GPS through socat, which gives it a pty, as PiLogger joins GPSHandler. */
class GPSHandlerTest {

    @Test
    void waitsForThePortThenConfiguresTheGpsAndLogsItsBytes( @TempDir Path dir ) throws Exception {
        String port = dir.resolve( "ttyGPS" ).toString();
        Path settingsFile = dir.resolve( "PiLoggerSettings.txt" );
        Files.write( settingsFile, Arrays.asList( "port_names=" + port, "log_dt_ms=100" ) );
        // Makes the serial library list the pty link as a serial port.
        System.setProperty( "gnu.io.rxtx.SerialPorts", port );
        // Settings must be loaded before the handler starts and before the init buffer is sized
        // below, since the init messages carry log_dt_ms.
        Settings.initialize( settingsFile.toString() );
        Set<File> before = USBReaderThreadTest.ubxFiles();
        byte[] written = new byte[2000];
        new Random( 2 ).nextBytes( written );

        GPSHandler gpsHandler = new GPSHandler();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // connect waits until the port appears, so it runs off the test thread.
        Future<?> logger = executor.submit( () -> {
            gpsHandler.connect();
            gpsHandler.captureGpsData();
            return null;
        } );
        Thread.sleep( 1000 ); // the first try finds no port
        Process socat = new ProcessBuilder( "socat", "pty,raw,echo=0,link=" + port, "STDIO" )
                .redirectError( ProcessBuilder.Redirect.INHERIT ).start();
        try {
            byte[] init = new byte[UBX.getUbxInit().stream().mapToInt( m -> m.length ).sum()];
            new DataInputStream( socat.getInputStream() ).readFully( init );
            // CFG-RATE goes out last, and its payload starts 8 bytes before the end.
            assertEquals( 100, (init[init.length - 8] & 0xFF) | (init[init.length - 7] & 0xFF) << 8 );

            // Closing socat's input ends it, and with it the line.
            try ( OutputStream out = socat.getOutputStream() ) {
                out.write( written );
            }
            // Waits for the handler to finish once the line has closed; the timeout fails the test
            // if it hangs.
            logger.get( 30, TimeUnit.SECONDS );
        } finally {
            socat.destroy();
            executor.shutdownNow();
        }
        assertArrayEquals( written, USBReaderThreadTest.takeNewFile( before ) );
    }
}
