package dalmetix;

import dalmetix.Enums.ATADeviceLocation;

/**
 * SCSI-style commands of a device, shared by ATADisk and DrivesMediator.
 */
public interface ISCSI
{
    byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode, short allocationLength,
        byte control) throws ATADeviceException;

    SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA)
        throws ATADeviceException;

    SCSIResultWithData ReadSectors(byte LUN, ATADeviceLocation location, long LBA, int LBCount,
        byte control, int bytesPerLB) throws ATADeviceException;

    SCSIResultWithData VerifySectors(byte LUN, ATADeviceLocation location, long LBA, int LBCount,
        byte control) throws ATADeviceException;

    SCSIResultWithData WriteSectors(byte[] byteData, byte LUN, ATADeviceLocation location,
        long LBA, int LBCount, byte control, int bytesPerLB) throws ATADeviceException;
}
