/*
 * Checks that Settings.initialize reads key=value lines from the file at its path, and that each
 * getter returns the passed default for a missing key, an unparsable value or a missing file.
 */
package org.quatabex.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @Test
    void readsTheFileFoundByItsPath( @TempDir Path dir ) throws IOException {
        Path file = dir.resolve( "PiLoggerSettings.txt" );
        // An apostrophe separates list entries; 'abc' does not parse, so log_dt_ms falls back to
        // 200.
        Files.write( file, Arrays.asList( "debug_ports=3", "log_dt_ms=abc", "port_names=/dev/a'/dev/b", "init_ublox=false" ) );
        Settings settings = Settings.initialize( file.toString() );

        assertEquals( 3, settings.getInt( "debug_ports", 1 ) );
        assertEquals( 200, settings.getInt( "log_dt_ms", 200 ) );
        assertArrayEquals( new String[]{ "/dev/a", "/dev/b" }, settings.getStringArray( "port_names", null ) );
        assertFalse( settings.getBoolean( "init_ublox", true ) );
    }

    @Test
    void aMissingFileGivesTheDefaults() {
        Settings settings = Settings.initialize( "NoSuchPiLoggerSettings.txt" );
        String[] ports = { "/dev/ttyUSB0" };

        assertEquals( 1, settings.getInt( "debug_ports", 1 ) );
        // The very default array comes back, not a copy.
        assertSame( ports, settings.getStringArray( "port_names", ports ) );
        assertTrue( settings.getBoolean( "init_ublox", true ) );
    }
}
