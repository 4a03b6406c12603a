package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.PortCommutation;

/**
 * A channel of a controller, with its master and slave device slots.
 */
public abstract class ATAChannel
    implements IATAChannel
{
    protected final ATAController __Controller;
    protected PortCommutation __Port;
    protected final ATADevice[] __Devices = new ATADevice[2];
    /**
     * Bits added to the next status or error read, then cleared.
     */
    protected byte __StatusEmulationMask;
    protected byte __ErrorEmulationMask;

    public ATAChannel(ATAController controller)
    {
        __Controller = controller;
    }

    public ATADevice MasterDevice()
    {
        return __Devices[0];
    }

    public ATADevice SlaveDevice()
    {
        return __Devices[1];
    }

    public void SetMasterDevice(ATADevice device)
    {
        __Devices[0] = device;
    }

    public void SetSlaveDevice(ATADevice device)
    {
        __Devices[1] = device;
    }

    public ATADevice[] Devices()
    {
        return __Devices;
    }

    /**
     * Polls the alternate status register, which leaves the one-shot emulation masks for the real
     * status read, until BSY is clear and DRDY set (ataOk) or timeout ms pass (ataRDYTimeout).
     * While the device at location is aborted it returns ataUserAborted.
     */
    public ATAResult WaitRDY(ATADeviceLocation location, int timeout)
    {
        ATADevice device = location.equals(ATADeviceLocation.dlMaster)
            ? MasterDevice() : SlaveDevice();
        long deadline = System.currentTimeMillis() + timeout;
        while (true)
        {
            if (device != null && device.IsAborted())
            {
                return ATAResult.ataUserAborted;
            }

            ATAStatus status = new ATAStatus(ReadB(IDERegister.irAlt), (byte) 0);
            if (!status.busy && status.ready)
            {
                return ATAResult.ataOk;
            }

            if (System.currentTimeMillis() >= deadline)
            {
                return ATAResult.ataRDYTimeout;
            }

            Thread.yield();
        }
    }
}
