/*
 * Stand-in for the u-blox GPS receiver, which these machines lack. Not part of PiLogger.
 *
 * Run as 'java stubs/GpsReceiver.java <count>' behind a pseudo-terminal, for example:
 *   socat pty,raw,echo=0,link=/dev/ttyUSB0 EXEC:"java stubs/GpsReceiver.java 20"
 * It reads the UBX frames sent to it on standard input; a CFG-RATE frame (class 06, id 08) sets
 * the measurement period from its first two payload bytes, low byte first (1000 ms until one
 * arrives). On standard output it writes <count> UBX NAV-PVT frames, one each period, whose iTOW
 * advances by the period, and then exits.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class GpsReceiver {

    private static volatile int period = 1000;

    public static void main( String[] args ) throws Exception {
        int count = Integer.parseInt( args[0] );
        Thread reader = new Thread( GpsReceiver::readFrames );
        reader.setDaemon( true );
        reader.start();

        int iTow = 0;
        for ( int i = 0; i < count; i++ ) {
            int ms = period;
            Thread.sleep( ms );
            iTow += ms;
            byte[] payload = new byte[92];
            for ( int b = 0; b < 4; b++ ) {
                payload[b] = (byte) (iTow >> (8 * b));
            }
            System.out.write( frame( 0x01, 0x07, payload ) );
            System.out.flush();
        }
    }

    private static void readFrames() {
        DataInputStream in = new DataInputStream( System.in );
        try {
            int last = 0;
            while ( true ) {
                int b = in.readUnsignedByte();
                if ( last == 0xB5 && b == 0x62 ) {
                    int msgClass = in.readUnsignedByte();
                    int msgId = in.readUnsignedByte();
                    int len = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
                    byte[] payload = new byte[len + 2];
                    in.readFully( payload );
                    if ( msgClass == 0x06 && msgId == 0x08 && len >= 2 ) {
                        period = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
                    }
                }
                last = b;
            }
        } catch ( IOException e ) {
            // The line is closed: nothing more to read.
        }
    }

    private static byte[] frame( int msgClass, int msgId, byte[] payload ) {
        byte[] msg = new byte[payload.length + 8];
        msg[0] = (byte) 0xB5;
        msg[1] = (byte) 0x62;
        msg[2] = (byte) msgClass;
        msg[3] = (byte) msgId;
        msg[4] = (byte) payload.length;
        msg[5] = (byte) (payload.length >> 8);
        System.arraycopy( payload, 0, msg, 6, payload.length );
        int ckA = 0, ckB = 0;
        for ( int i = 2; i < msg.length - 2; i++ ) {
            ckA = (ckA + msg[i]) & 0xFF;
            ckB = (ckB + ckA) & 0xFF;
        }
        msg[msg.length - 2] = (byte) ckA;
        msg[msg.length - 1] = (byte) ckB;
        return msg;
    }
}
