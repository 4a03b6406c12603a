package dalmetix;

import dalmetix.Enums.ATADeviceLocation;

/**
 * A slot whose device is not identified, or is not a disk.
 */
public class ATAUnknownDevice
    extends ATADevice
{
    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId)
    {
        super(channel, location, osDeviceId);
    }
}
