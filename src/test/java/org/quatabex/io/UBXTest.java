/*
 * Checks the framing of the UBX init messages built from current settings, and the NAV-PVT
 * time-of-week parser.
 */
package org.quatabex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quatabex.data.Settings;

class UBXTest {

    @Test
    void initMessagesAreFramedAndCarryTheClampedRate( @TempDir Path dir ) throws IOException {
        Path file = dir.resolve( "PiLoggerSettings.txt" );
        // Each pair is a requested log_dt_ms and the rate CFG-RATE must carry: 20 becomes 56, 5000
        // becomes 1000.
        for ( int[] rate : new int[][]{ { 20, 56 }, { 5000, 1000 } } ) {
            Files.write( file, Collections.singletonList( "log_dt_ms=" + rate[0] ) );
            Settings.initialize( file.toString() );
            List<byte[]> messages = UBX.getUbxInit();

            for ( byte[] msg : messages ) {
                assertEquals( UBX.UBX_SYNC_1, msg[0] );
                assertEquals( UBX.UBX_SYNC_2, msg[1] );
                // Sync, class, id, two length bytes and two checksum bytes make 8, so the
                // little-endian length field holds the rest.
                assertEquals( msg.length - 8, (msg[4] & 0xFF) | (msg[5] & 0xFF) << 8 );
                int ckA = 0, ckB = 0;
                // The 8-bit Fletcher checksum covers class, id, length and payload, from byte 2 up
                // to the two checksum bytes.
                for ( int i = 2; i < msg.length - 2; i++ ) {
                    ckA = (ckA + (msg[i] & 0xFF)) & 0xFF;
                    ckB = (ckB + ckA) & 0xFF;
                }
                assertEquals( (byte) ckA, msg[msg.length - 2] );
                assertEquals( (byte) ckB, msg[msg.length - 1] );
            }
            byte[] cfgRate = messages.get( messages.size() - 1 );
            assertEquals( 0x06, cfgRate[2] );
            assertEquals( 0x08, cfgRate[3] );
            assertEquals( rate[1], (cfgRate[6] & 0xFF) | (cfgRate[7] & 0xFF) << 8 );
        }
    }

    @Test
    void msFromBytesReadsTheITowOfNavPvtOnly() {
        byte[] pvt = new byte[100];
        pvt[0] = UBX.UBX_SYNC_1;
        pvt[1] = UBX.UBX_SYNC_2;
        pvt[2] = 0x01;
        pvt[3] = 0x07;
        pvt[6] = 0x40;
        // The iTOW bytes 40 E2 01 00, low byte first, make 0x01E240, which is 123456.
        pvt[7] = (byte) 0xE2;
        pvt[8] = 0x01;
        assertEquals( 123456, UBX.msFromBytes( pvt ) );

        // A wrong class, and then a broken sync byte, must both give -1.
        pvt[2] = 0x06;
        assertEquals( -1, UBX.msFromBytes( pvt ) );
        pvt[2] = 0x01;
        pvt[1] = 0x00;
        assertEquals( -1, UBX.msFromBytes( pvt ) );
    }
}
