/*
 * Pairs the outcome of identifying a device with the bytes that identification returned, both
 * fixed when the object is built.
 */
package dalmetix;

import dalmetix.Enums.ATAIdentifyStatus;

public class ATAIdentifyStatusWithData
{
    private final ATAIdentifyStatus __Status;
    /**
     * Kept and returned as the caller's own array, not a copy, so later changes to it show through
     * DeviceInfo.
     */
    private final byte[] __DeviceInfo;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo)
    {
        __Status = status;
        __DeviceInfo = deviceInfo;
    }

    public ATAIdentifyStatus Status()
    {
        return __Status;
    }

    public byte[] DeviceInfo()
    {
        return __DeviceInfo;
    }
}
