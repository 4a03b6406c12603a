package atola.Common;

import java.io.ByteArrayOutputStream;

/**
 * Gathers byte arrays one after another into one array.
 */
public class ByteArrayList
{
    private final ByteArrayOutputStream __Bytes;

    /**
     * capacity is the expected total size; the flag is accepted as callers pass it and changes
     * nothing here.
     */
    public ByteArrayList(int capacity, boolean flag)
    {
        __Bytes = new ByteArrayOutputStream(capacity);
    }

    public void Add(byte[] bytes)
    {
        __Bytes.writeBytes(bytes);
    }

    public byte[] ToArray()
    {
        return __Bytes.toByteArray();
    }
}
