package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.MediaScanType;

/**
 * An identified disk, driven by LBA28 PIO commands through its channel.
 */
public class ATADisk
    extends ATADevice
    implements ISCSI
{
    public ATADisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId,
        byte[] identifyData)
    {
        super(channel, location, osDeviceId, identifyData);
    }

    public byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode,
        short allocationLength, byte control) throws ATADeviceException
    {
        throw new UnsupportedOperationException("ATADisk.Inquiry");
    }

    public SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control,
        long LBA) throws ATADeviceException
    {
        throw new UnsupportedOperationException("ATADisk.ReadCapacity");
    }

    public SCSIResultWithData ReadSectors(byte LUN, ATADeviceLocation location, long LBA,
        int LBCount, byte control, int bytesPerLB) throws ATADeviceException
    {
        throw new UnsupportedOperationException("ATADisk.ReadSectors");
    }

    public SCSIResultWithData ReadSectorsTimeout(byte LUN, ATADeviceLocation location, long LBA,
        int LBCount, byte control, int bytesPerLB, int timeOut) throws ATADeviceException
    {
        throw new UnsupportedOperationException("ATADisk.ReadSectorsTimeout");
    }

    public SCSIResultWithData VerifySectors(byte LUN, ATADeviceLocation location, long LBA,
        int LBCount, byte control) throws ATADeviceException
    {
        throw new UnsupportedOperationException("ATADisk.VerifySectors");
    }

    public SCSIResultWithData WriteSectors(byte[] byteData, byte LUN,
        ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB)
        throws ATADeviceException
    {
        throw new UnsupportedOperationException("ATADisk.WriteSectors");
    }

    public boolean IsChecksumBeingCalculated()
    {
        throw new UnsupportedOperationException("ATADisk.IsChecksumBeingCalculated");
    }

    public void RemoveBlockFromSectorsToWrite(long LBA, int LBCount)
    {
        throw new UnsupportedOperationException("ATADisk.RemoveBlockFromSectorsToWrite");
    }

    public boolean PlanReadingInCache(byte LUN, ATADeviceLocation location, long LBA,
        int LBCount, byte control, int bytesPerLB)
    {
        throw new UnsupportedOperationException("ATADisk.PlanReadingInCache");
    }

    public void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType)
    {
        throw new UnsupportedOperationException("ATADisk.MediaScanStart");
    }

    public ATAResultWithData MediaScanRead(Long LBA)
    {
        throw new UnsupportedOperationException("ATADisk.MediaScanRead");
    }

    public ATAResultWithData[] MediaScanFlushResults()
    {
        throw new UnsupportedOperationException("ATADisk.MediaScanFlushResults");
    }

    public void MediaScanEnd()
    {
        throw new UnsupportedOperationException("ATADisk.MediaScanEnd");
    }
}
