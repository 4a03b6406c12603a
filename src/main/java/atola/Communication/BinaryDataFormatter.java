package atola.Communication;

/**
 * Reads values from a byte array at a deserialization cursor.
 */
public class BinaryDataFormatter
{
    public int TakeIntegerBytes(byte[] bytes)
    {
        throw new UnsupportedOperationException("BinaryDataFormatter.TakeIntegerBytes");
    }

    public void IncreaseDeserializationCursor(int count)
    {
        throw new UnsupportedOperationException("BinaryDataFormatter.IncreaseDeserializationCursor");
    }

    public void Reinitialize()
    {
        throw new UnsupportedOperationException("BinaryDataFormatter.Reinitialize");
    }
}
