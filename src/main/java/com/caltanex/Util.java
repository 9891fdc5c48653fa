/*
 * Formats an int as eight uppercase big-endian hex digits: 255 gives "000000FF", and -1 gives
 * "FFFFFFFF".
 */
package com.caltanex;

import java.nio.ByteBuffer;

public class Util
{
    public static String intToHex(int i)
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(i);
        byte[] bytes = buffer.array();
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02X", b));
        }
        return result.toString();
    }
}
