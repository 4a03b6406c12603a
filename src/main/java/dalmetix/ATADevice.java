package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.HashType;

/**
 * A device in a channel's master or slave slot. osDeviceId is the SCSI host number that the
 * operating system gave the channel.
 */
public abstract class ATADevice
{
    private final ATAChannel __Channel;
    private final ATADeviceLocation __Location;
    private final int __OSDeviceId;
    private byte[] __IdentifyData;

    public ATADevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId,
        byte[] identifyData)
    {
        __Channel = channel;
        __Location = location;
        __OSDeviceId = osDeviceId;
        __IdentifyData = identifyData;
    }

    public ATADevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId)
    {
        this(channel, location, osDeviceId, null);
    }

    public ATAChannel Channel()
    {
        return __Channel;
    }

    public ATADeviceLocation Location()
    {
        return __Location;
    }

    public int OSDeviceId()
    {
        return __OSDeviceId;
    }

    public byte[] IdentifyData()
    {
        return __IdentifyData;
    }

    public void UpdateIdentifyData(byte[] identifyData)
    {
        __IdentifyData = identifyData;
    }

    public void AbortCurrentOperation()
    {
        throw new UnsupportedOperationException("ATADevice.AbortCurrentOperation");
    }

    public void CancelAbortCurrentOperation()
    {
        throw new UnsupportedOperationException("ATADevice.CancelAbortCurrentOperation");
    }

    public void Stop()
    {
    }

    public void Uninstall()
    {
    }

    public boolean IsRegisteredInOS()
    {
        throw new UnsupportedOperationException("ATADevice.IsRegisteredInOS");
    }

    public void RegisterIfNotAvailable()
    {
        throw new UnsupportedOperationException("ATADevice.RegisterIfNotAvailable");
    }

    public void UnregisterIfAvailalble()
    {
        throw new UnsupportedOperationException("ATADevice.UnregisterIfAvailalble");
    }

    public void InitializeDiskToDiskCopying(String unreadableSectorsPattern,
        boolean calculateChecksum, HashType hashType)
    {
        throw new UnsupportedOperationException("ATADevice.InitializeDiskToDiskCopying");
    }

    public boolean IsInDiskToDiskCopyMode()
    {
        return false;
    }

    public byte[] StopDiskToDiskCopying()
    {
        throw new UnsupportedOperationException("ATADevice.StopDiskToDiskCopying");
    }

    public byte[] GetChecksumCalculationState()
    {
        throw new UnsupportedOperationException("ATADevice.GetChecksumCalculationState");
    }

    public void UpdateChecksumCalculationState(byte[] checksumState)
    {
        throw new UnsupportedOperationException("ATADevice.UpdateChecksumCalculationState");
    }

    public SCSIWritingResultSet FlushDiskToDiskCopyModeState()
    {
        throw new UnsupportedOperationException("ATADevice.FlushDiskToDiskCopyModeState");
    }
}
