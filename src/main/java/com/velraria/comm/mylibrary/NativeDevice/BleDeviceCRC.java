/*
 * Computes the 16-bit CRC that the device frames carry.
 */
package com.velraria.comm.mylibrary.NativeDevice;

public class BleDeviceCRC {

    /**
     * CRC-16/MODBUS (reflected polynomial 0xA001) over len bytes from offset, starting from seed
     * (0xFFFF). Frames carry it low byte first.
     */
    public static int calcCrc16(byte[] data, int offset, int len, int seed) {
        // Only the low 16 bits of seed count, and the result stays within 0 to 0xFFFF; an empty
        // range returns the masked seed.
        int crc = seed & 0xFFFF;
        for (int i = offset; i < offset + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // LSB-first step: shift right, and XOR in the reflected polynomial when the bit
                // shifted out was 1.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
