package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.HashType;
import dalmetix.Enums.SCSIResult;

import atola.Common.AtolaLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * A device in a channel's master or slave slot. osDeviceId is the SCSI host number that the
 * operating system gave the channel.
 */
public abstract class ATADevice
{
    private static final String SCSI_DEVICE_DIRECTORY =
        Constants.MACHINE_ROOT + "/sys/class/scsi_device/";
    private static final String SCSI_HOST_DIRECTORY =
        Constants.MACHINE_ROOT + "/sys/class/scsi_host/host";

    private final ATAChannel __Channel;
    private final ATADeviceLocation __Location;
    private final int __OSDeviceId;
    private byte[] __IdentifyData;
    private volatile boolean __IsAborted;

    private boolean __IsInDiskToDiskCopyMode;
    protected String __UnreadableSectorsPattern;
    /**
     * The hash of the blocks written in copy mode, or null when no checksum is calculated.
     */
    protected MD5Digest __Digest;
    private SCSIWritingResultSet __WritingResultSet = new SCSIWritingResultSet();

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

    /**
     * Until CancelAbortCurrentOperation, the device's commands end at once with ataUserAborted.
     */
    public void AbortCurrentOperation()
    {
        __IsAborted = true;
    }

    public void CancelAbortCurrentOperation()
    {
        __IsAborted = false;
    }

    public boolean IsAborted()
    {
        return __IsAborted;
    }

    /**
     * Ends what the device runs in the background; an unknown device has nothing to stop.
     */
    public void Stop()
    {
    }

    /**
     * The device has left its channel, so it unregisters itself from the OS.
     */
    public void Uninstall()
    {
        UnregisterIfAvailable();
    }

    /**
     * The device's SCSI target on its host: 0 for the master, 1 for the slave.
     */
    private int SCSITarget()
    {
        return __Location.equals(ATADeviceLocation.dlMaster) ? 0 : 1;
    }

    private File SCSIDeviceDirectory()
    {
        return new File(SCSI_DEVICE_DIRECTORY + __OSDeviceId + ":0:" + SCSITarget() + ":0");
    }

    private static void WriteSysFile(String path, String value)
    {
        try
        {
            Files.writeString(Path.of(path), value);
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError("ATADevice.WriteSysFile: " + ex.toString());
        }
    }

    public boolean IsRegisteredInOS()
    {
        return SCSIDeviceDirectory().exists();
    }

    /**
     * Asks the kernel to scan the device's SCSI target.
     */
    public void RegisterIfNotAvailable()
    {
        if (!IsRegisteredInOS())
        {
            WriteSysFile(SCSI_HOST_DIRECTORY + __OSDeviceId + "/scan", "0 " + SCSITarget() + " 0");
        }
    }

    public void UnregisterIfAvailable()
    {
        if (IsRegisteredInOS())
        {
            WriteSysFile(SCSIDeviceDirectory().getPath() + "/device/delete", "1");
        }
    }

    /**
     * Enters copy mode; with calculateChecksum every block written to the device in copy mode is
     * hashed, in the order written (htMD5 is the only hash type).
     */
    public void InitializeDiskToDiskCopying(String unreadableSectorsPattern,
        boolean calculateChecksum, HashType hashType)
    {
        __UnreadableSectorsPattern = unreadableSectorsPattern;
        __Digest = calculateChecksum ? new MD5Digest() : null;
        __IsInDiskToDiskCopyMode = true;
    }

    public boolean IsInDiskToDiskCopyMode()
    {
        return __IsInDiskToDiskCopyMode;
    }

    /**
     * Leaves copy mode and returns the hash of all that was hashed, or null without a checksum.
     */
    public byte[] StopDiskToDiskCopying()
    {
        __IsInDiskToDiskCopyMode = false;
        if (__Digest == null)
        {
            return null;
        }

        byte[] result = new byte[__Digest.getDigestSize()];
        __Digest.doFinal(result, 0);
        __Digest = null;
        return result;
    }

    /**
     * The running hash's state, which UpdateChecksumCalculationState takes back.
     */
    public byte[] GetChecksumCalculationState()
    {
        return (__Digest == null) ? null : __Digest.getEncodedState();
    }

    public void UpdateChecksumCalculationState(byte[] checksumState)
    {
        __Digest = new MD5Digest(checksumState);
    }

    /**
     * Hashes the size bytes written to the block in copy mode and keeps the write's result.
     */
    protected synchronized void RecordCopyModeWrite(BlockOfSectors block, byte[] byteData,
        int size, SCSIResult result)
    {
        if (__Digest != null)
        {
            __Digest.update(byteData, 0, size);
        }
        __WritingResultSet.Add(block, result);
    }

    /**
     * Returns the results of the blocks written in copy mode since the last flush.
     */
    public synchronized SCSIWritingResultSet FlushDiskToDiskCopyModeState()
    {
        SCSIWritingResultSet result = __WritingResultSet;
        __WritingResultSet = new SCSIWritingResultSet();
        return result;
    }
}
