package dalmetix;

import dalmetix.Enums.SCSIResult;

public class SCSIResultWithData
{
    private final SCSIResult __SCSIResult;
    private final byte[] __Data;
    private long __LongResult;

    public SCSIResultWithData(SCSIResult result, byte[] data)
    {
        __SCSIResult = result;
        __Data = data;
    }

    public SCSIResult SCSIResult()
    {
        return __SCSIResult;
    }

    public byte[] Data()
    {
        return __Data;
    }

    public long LongResult()
    {
        return __LongResult;
    }

    public void SetLongResult(long longResult)
    {
        __LongResult = longResult;
    }
}
