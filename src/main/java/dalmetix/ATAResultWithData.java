package dalmetix;

import dalmetix.Enums.ATAResult;

public class ATAResultWithData
{
    private final ATAResult __AtaResult;
    private final int __IntegerResult;
    private final byte[] __Data;

    public ATAResultWithData(ATAResult ataResult, int integerResult)
    {
        this(ataResult, integerResult, null);
    }

    public ATAResultWithData(ATAResult ataResult, int integerResult, byte[] data)
    {
        __AtaResult = ataResult;
        __IntegerResult = integerResult;
        __Data = data;
    }

    public ATAResultWithData(int integerResult, byte[] data)
    {
        this(ATAResult.ataOk, integerResult, data);
    }

    public ATAResult AtaResult()
    {
        return __AtaResult;
    }

    public int IntegerResult()
    {
        return __IntegerResult;
    }

    public byte[] Data()
    {
        return __Data;
    }
}
