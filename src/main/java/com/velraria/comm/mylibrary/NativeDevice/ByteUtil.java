/*
 * Slices byte arrays with zero padding.
 */
package com.velraria.comm.mylibrary.NativeDevice;

public class ByteUtil {

    /**
     * A copy of data[start, end); positions past the end of data are zero.
     */
    public static byte[] getByteArr(byte[] data, int start, int end) {
        byte[] result = new byte[end - start];
        // When start is at or past the end of data, nothing is copied. For example, 4 bytes with
        // range 2 to 6 give bytes 2 and 3, then two zeros.
        if (start < data.length) {
            System.arraycopy(data, start, result, 0, Math.min(end, data.length) - start);
        }
        return result;
    }
}
