/*
 * Checks that USBReaderThread copies an input stream byte for byte into one new .ubx file and ends
 * at end of stream, and gives the GPS test helpers that find, verify and remove such files.
 */
package org.quatabex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class USBReaderThreadTest {

    static Set<File> ubxFiles() {
        Set<File> files = new HashSet<>();
        // A directory that does not exist makes listFiles return null, which is skipped.
        for ( String dir : new String[]{ "/home/pi/Documents/PiLogger", "PiLogger" } ) {
            File[] found = new File( dir ).listFiles( ( d, name ) -> name.endsWith( USBReaderThread.FILE_EXTENSION ) );
            if ( found != null ) {
                files.addAll( Arrays.asList( found ) );
            }
        }
        return files;
    }

    /** Reads and removes the one .ubx file made since 'before', after checking that it was closed. */
    static byte[] takeNewFile( Set<File> before ) throws IOException {
        Set<File> made = ubxFiles();
        made.removeAll( before );
        assertEquals( 1, made.size() );
        File file = made.iterator().next();
        // Linux lists each open descriptor of this process under /proc/self/fd; none may still
        // resolve to the file.
        for ( File fd : new File( "/proc/self/fd" ).listFiles() ) {
            assertNotEquals( file.getCanonicalPath(), fd.getCanonicalPath() );
        }
        byte[] data = Files.readAllBytes( file.toPath() );
        assertTrue( file.delete() );
        return data;
    }

    @Test
    void copiesTheStreamIntoANewUbxFile() throws Exception {
        Set<File> before = ubxFiles();
        byte[] data = new byte[3000];
        new Random( 1 ).nextBytes( data );

        USBReaderThread reader = new USBReaderThread( new ByteArrayInputStream( data ) );
        reader.start();
        // The stream ends after 3000 bytes, so the thread should stop well within the wait.
        reader.join( 10000 );

        assertFalse( reader.isAlive() );
        assertArrayEquals( data, takeNewFile( before ) );
    }
}
