package org.quatabex.io;

import java.util.ArrayList;
import java.util.List;

import org.quatabex.data.Settings;
import org.quatabex.data.Util;

public class UBX {

    public static final String MS_BETWEEN_MSGS_SETTINGS_KEY = "log_dt_ms";
    public static final int MS_BETWEEN_MESSAGES_DEFAULT = 200;

    public static final byte UBX_SYNC_1 = (byte) 0xB5;
    public static final byte UBX_SYNC_2 = (byte) 0x62;

    private static final byte UBX_NAV = 0x01;
    private static final byte UBX_CFG = 0x06;

    // UBX_CFG
    private static final byte UBX_CFG_MSG = 0x01;

        // UBX_NAV
        private static final byte UBX_NAV_POSLLH = 0x02;
        private static final byte UBX_NAV_STATUS = 0x03;
        private static final byte UBX_NAV_DOP = 0x04;
        private static final byte UBX_NAV_SOL = 0x06;
        private static final byte UBX_NAV_PVT = 0x07;
        private static final byte UBX_NAV_VELNED = 0x12;
        private static final byte UBX_NAV_TIMEUTC = 0x21;

    // UBXACK
    private static final byte UBX_ACK = 0x05;
        private static final byte UBX_ACK_NAK = 0x00;
        private static final byte UBX_ACK_ACK = 0x01;

    // UBX
    private static final byte UBX_CFG_PRT = 0x00;
        private static final byte UBX_CFG_PRT_UBX = 0x01;
        private static final byte UBX_CFG_PRT_NMEA = 0x02;
        private static final byte UBX_CFG_RST = 0x04;
        private static final byte UBX_CFG_RATE = 0x08;
        private static final byte UBX_CFG_NAV5 = 0x24;

    private static final byte UBX_NMEA = (byte)0xF0;
        private static final byte UBX_NMEA_GPGGA = 0x00;
        private static final byte UBX_NMEA_GPGLL = 0x01;
        private static final byte UBX_NMEA_GPGSA = 0x02;
        private static final byte UBX_NMEA_GPGSV = 0x03;
        private static final byte UBX_NMEA_GPRMC = 0x04;
        private static final byte UBX_NMEA_GPVTG = 0x05;
        private static final byte UBX_NMEA_TXT = 0x41;


    private static final byte OFF = 0x00;
    private static final byte ON = 0x01;

    /**
     * Running checksums and the write position are shared by every build, so messages are built
     * one at a time, start to end.
     */
    private static int ckA = 0;
    private static int ckB = 0;
    private static int idx = 0;  // Write position in the message being built


    public static List<byte[]> getUbxInit() {
        // Messages are written in list order, so the rate setting goes out after the port and
        // message settings.
        List<byte[]> messages = new ArrayList<>(20);

        // 1. Incoming and outgoing protocol for serial port.
        messages.add( getSerialRateAndProtocolMsg() );

        //  Incoming and outgoing protocol for USB.
        messages.add( getCfgUsbPortMessage(UBX_CFG_PRT_UBX, UBX_CFG_PRT_UBX));

        // 2. NMEA messages
        messages.add( makeCfgMsgMessage(UBX_NMEA, UBX_NMEA_TXT, OFF) ); // We don't want text messages
        messages.add( makeCfgMsgMessage(UBX_NMEA, UBX_NMEA_GPGGA, OFF) ); // We don't want GPGGA messages
        messages.add( makeCfgMsgMessage(UBX_NMEA, UBX_NMEA_GPGLL, OFF) ); // We don't want GPGLL messages
        messages.add( makeCfgMsgMessage(UBX_NMEA, UBX_NMEA_GPGSA, OFF) ); // We don't want GPGSA messages
        messages.add( makeCfgMsgMessage(UBX_NMEA, UBX_NMEA_GPGSV, OFF) ); // We don't want GPGSV messages
        messages.add( makeCfgMsgMessage(UBX_NMEA, UBX_NMEA_GPRMC, OFF) ); // We don't want GPRMC messages
        messages.add( makeCfgMsgMessage(UBX_NMEA, UBX_NMEA_GPVTG, OFF) ); // We don't want GPVTG messages

        // 3. UBX-NAV
        messages.add( makeCfgMsgMessage(UBX_NAV, UBX_NAV_SOL, OFF) ); // We don't want NAV SOL
        messages.add( makeCfgMsgMessage(UBX_NAV, UBX_NAV_VELNED, OFF) ); // We don't want NAV VELNED
        messages.add( makeCfgMsgMessage(UBX_NAV, UBX_NAV_TIMEUTC, OFF) ); // We don't want NAV TIMEUTC
        messages.add( makeCfgMsgMessage(UBX_NAV, UBX_NAV_STATUS, OFF) ); // We don't want poll status messages
        // Of the NAV messages only PVT is switched on. POSLLH and DOP are not sent a setting.
        messages.add( makeCfgMsgMessage(UBX_NAV, UBX_NAV_PVT, ON) ); // We want PVT

        // 6. UBX-CFG-RATE
        // three values: meas rate (ms), nav rate, time ref
        short msBetweenMessages = getMsBetweenMessages();
        messages.add( getCfgRateMessage( msBetweenMessages ));

        return messages;
    }

    private static short getMsBetweenMessages() {
        int msBetweenMessages = Settings.getSettings().getInt(MS_BETWEEN_MSGS_SETTINGS_KEY, MS_BETWEEN_MESSAGES_DEFAULT);
        // Only logs a value that differs from the default, so a setting of 200 is silent.
        if ( msBetweenMessages != MS_BETWEEN_MESSAGES_DEFAULT ) {
            Util.log("Settings entry for milli seconds between messages: " + msBetweenMessages);
        }
        // Clamped to 56..1000 ms: 20 becomes 56 and 5000 becomes 1000, so the short cast never
        // truncates.
        msBetweenMessages = Math.max(56, msBetweenMessages);
        msBetweenMessages = Math.min(1000, msBetweenMessages);
        return (short)msBetweenMessages;
    }

    private static byte[] getCfgRateMessage( short everyMs ) {
        byte[] payload = new byte[6];
        // With 200 ms the payload is C8 00 01 00 00 00.
        writeShort(payload, everyMs, 0);
        short navRate = 1;
        writeShort(payload, navRate, 2);
        short timeRef = 0; // 0 = UTC (1 = GPS)
        writeShort(payload, timeRef, 4);
        return makeMessage(UBX_CFG, UBX_CFG_RATE, payload);
    }

    /**
     * UBX CFG PRT message for the serial port (UART), 8N1 at 115200 baud, UBX protocol in and out.
     *
     * <pre>
     * Payload: 01 00 00 00 d0 08 00 00 00 c2 01 00 01 00 01 00 00 00 00 00
     * </pre>
     */
    private static byte[] getSerialRateAndProtocolMsg() {
        byte[] payload = {
                (byte)0x01, (byte)0x00, (byte)0x00, (byte)0x00, // 0 portId, 1 reserved0, 2-3 txReady
                (byte)0xD0, (byte)0x08, (byte)0x00, (byte)0x00, // 4-7 mode
                (byte)0x00, (byte)0xC2, (byte)0x01, (byte)0x00, // 8-11 bitrate
                (byte)0x01, (byte)0x00,                         // 12-13 inProtoMask
                (byte)0x01, (byte)0x00,                         // 14-15 outProtoMask
                (byte)0x00, (byte)0x00,                         // 16-17 flags
                (byte)0x00, (byte)0x00                          // 18-19 reserved
        };
        // Same class and id as the USB message. Payload byte 0 selects the port.
        return makeMessage(UBX_CFG, UBX_CFG_PRT, payload);
    }


    private static void writeShort( byte[] payload, short val, int offset ) {
        // Low byte first, so 1000 (0x03E8) is written as E8 03.
        payload[offset  ] = (byte) (val & 0xFF);
        payload[offset+1] = (byte) ((val>>8) & 0xFF);
    }

    private static byte[] getCfgUsbPortMessage(byte inProtoMask, byte outProtoMask) {
        /** 0: port id, 3 = USB */
        byte[] payload = new byte[20];
        // The remaining payload bytes stay zero.
        payload[0] = 0x3;

        /** 12	inProtocolMask; bit 0	ubx, bit 1	nmea */
        payload[12] = inProtoMask;

        /** 14	outProtocolMask; bit 0	ubx, bit 1	nmea */
        payload[14] = outProtoMask;

        return makeMessage(UBX_CFG, UBX_CFG_PRT, payload);
    }

    private static byte[] prepareMessage( byte ubxClass, byte msgId, int payloadLength ) {
        // Setup the message checksums for FletcherChecksum8 - 2 checksum bytes
        // so we need an 8 + MSG length sized array

        int msgLen = 8 + payloadLength;
        byte[] msg = new byte[msgLen];

        // The sync bytes are stored directly so they stay out of the checksum, which covers class,
        // id, length and payload.
        msg[0] = UBX_SYNC_1;   // 1 header (2 bytes)
        msg[1] = UBX_SYNC_2;   // 2 header (2 bytes)
        idx = 2;               // Point idx at the class byte
        // Reset so each message gets its own checksum.
        ckA = 0;
        ckB = 0;

        // Class, id and both length bytes, low byte first, enter the checksum. For example, a
        // length of 20 is written as 14 00.
        appendToBufferAndChecksums( ubxClass, msg );
        appendToBufferAndChecksums( msgId, msg );
        // length (2bytes LSB first)
        appendToBufferAndChecksums((byte)(payloadLength & 0xFF), msg);
        appendToBufferAndChecksums((byte)((payloadLength >> 8) & 0xFF), msg);
        return msg;
    }

    /**
     * UBX CFG MSG message, sets the send rate of a message.
     *
     * @param msgClass byte msgClass
     * @param msgId byte msgID
     * @param sendRate send rate of the message, 0 turns it off
     *
     * @return the complete UBX message
     */
    private static byte[] makeCfgMsgMessage(byte msgClass, byte msgId, byte sendRate) {
        byte[] payload = { msgClass, msgId, sendRate };
        return makeMessage(UBX_CFG, UBX_CFG_MSG, payload);
    }

    private static byte[] makeMessage( byte ubxClass, byte msgId, byte[] payload ) {
        int payloadLength = (payload == null) ? 0 : payload.length;
        byte[] msg = prepareMessage( ubxClass, msgId, payloadLength );

        // payload
        for ( byte b : payload ) {
            appendToBufferAndChecksums(b, msg);
        }

        // After the payload, idx equals msg.length - 2, so the two checksum bytes fill the array
        // exactly.
        msg[idx++] = (byte) ckA;
        msg[idx++] = (byte) ckB;

        return msg;
    }

    private static void appendToBufferAndChecksums(byte b, byte[] msg) {
        msg[idx++] = b;
        // b is signed, so ckA + b can go negative. The mask keeps the low 8 bits, which matches
        // unsigned addition modulo 256.
        ckA = (ckA + b) & 0xFF;
        ckB = (ckB + ckA) & 0xFF;
    }

    public static int msFromBytes( byte[] data )
    {
        byte sync1 = data[0];
        byte sync2 = data[1];
        // Any other message, or data without both sync bytes, gives -1.
        if ( sync1 == UBX_SYNC_1 && sync2 == UBX_SYNC_2 ) {
            byte msgClass = data[2];
            byte msgID = data[3];

            if ( msgClass == UBX_NAV &&
                    (msgID == UBX_NAV_PVT || msgID == UBX_NAV_STATUS) ) // only decode PVT and STATUS
            {
                // Retrieve iTOW
                return readI4LE(data, 6);
            }
        }
        return -1;
    }

    static int readI4LE(byte[] data, int offset) {
        // Masking stops sign extension: bytes 01 02 03 04 give 0x04030201, and FF FF FF FF gives
        // -1.
        int b1 = data[offset] & 0xFF;
        int b2 = data[offset + 1] & 0xFF;
        int b3 = data[offset + 2] & 0xFF;
        int b4 = data[offset + 3] & 0xFF;
        return (b4 << 24) + (b3 << 16) + (b2 << 8) + b1;
    }
}
