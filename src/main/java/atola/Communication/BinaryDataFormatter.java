package atola.Communication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads values from a byte array at a deserialization cursor.
 */
public class BinaryDataFormatter
{
    private int __DeserializationCursor = 0;

    /**
     * Reads the 4-byte little-endian int at the cursor and moves the cursor past it.
     */
    public int TakeIntegerBytes(byte[] bytes)
    {
        int result = ByteBuffer.wrap(bytes, __DeserializationCursor, 4)
            .order(ByteOrder.LITTLE_ENDIAN).getInt();
        __DeserializationCursor += 4;
        return result;
    }

    public void IncreaseDeserializationCursor(int count)
    {
        __DeserializationCursor += count;
    }

    public void Reinitialize()
    {
        __DeserializationCursor = 0;
    }
}
