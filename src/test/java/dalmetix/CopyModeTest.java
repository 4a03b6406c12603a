package dalmetix;

import static org.junit.Assert.*;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.HashType;
import dalmetix.Enums.SCSIResult;
import dalmetix.System.LinuxRecognizer;

import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.Before;
import org.junit.Test;

public class CopyModeTest
{
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    private static final byte[] PATTERN = {(byte) 0xBA, (byte) 0xD0};
    private DrivesMediator __Mediator;

    @Before
    public void SetUp() throws Exception
    {
        StandIn.Image(StandIn.SOURCE, 64, 21);
        StandIn.Image(StandIn.TARGET, 64);
        Files.write(StandIn.File(StandIn.TARGET + ".img").toPath(), new byte[64 * 512]);
        __Mediator = new DrivesMediator(new LinuxRecognizer());
    }

    private void Select(int channel)
    {
        __Mediator.SelectDevice((byte) 0, (byte) channel, (byte) 0);
        __Mediator.IdentifyDevice(MASTER, 0);
        __Mediator.SelectDevice((byte) 0, (byte) channel, (byte) 0);
    }

    /** Puts the target, then the source, in copy mode; the source stays current. */
    private void StartCopy(boolean calculateChecksum)
    {
        Select(1);
        __Mediator.InitializeDiskToDiskCopyMode("BAD0", calculateChecksum, HashType.htMD5);
        Select(0);
        __Mediator.InitializeDiskToDiskCopyMode("BAD0", calculateChecksum, HashType.htMD5);
    }

    private SCSIResult Read(long LBA, int LBCount) throws Exception
    {
        return __Mediator.ReadSectors((byte) 0, MASTER, LBA, LBCount, (byte) 0, 512).SCSIResult();
    }

    /** The source's sectors from LBA, with the pattern in the bad sector 21. */
    private static byte[] Copied(long LBA, int LBCount)
    {
        byte[] result = StandIn.Content(LBA, LBCount);
        if (LBA <= 21 && 21 < LBA + LBCount)
        {
            for (int i = 0; i < 512; i++)
            {
                result[(int) (21 - LBA) * 512 + i] = PATTERN[i % 2];
            }
        }
        return result;
    }

    private byte[] StopTarget()
    {
        __Mediator.SelectDevice((byte) 0, (byte) 1, (byte) 0);
        return __Mediator.StopDiskToDiskCopyMode();
    }

    @Test
    public void CopiesWithAChecksumRereadingAFailedBlockSectorBySector() throws Exception
    {
        StartCopy(true);
        for (long LBA = 0; LBA < 32; LBA += 8)
        {
            if (Read(LBA, 8) != SCSIResult.scsiOk)
            {
                for (long sector = LBA; sector < LBA + 8; sector++)
                {
                    Read(sector, 1);
                }
            }
        }

        __Mediator.SelectDevice((byte) 0, (byte) 1, (byte) 0);
        SCSIWritingResultSet written = __Mediator.FlushDiskToDiskCopyModeState();
        assertEquals(11, written.Blocks().size());
        assertEquals(new BlockOfSectors(16, 1, 0), written.Blocks().get(2));
        assertEquals(new BlockOfSectors(24, 8, 0), written.Blocks().get(10));
        assertFalse(written.Results().contains(SCSIResult.scsiError));
        assertTrue(__Mediator.FlushDiskToDiskCopyModeState().Blocks().isEmpty());

        byte[] hash = StopTarget();
        assertArrayEquals(Copied(0, 32), StandIn.Sectors(StandIn.TARGET, 0, 32));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(Copied(0, 32)), hash);
    }

    @Test
    public void WritesThePatternOverAFailedBlockWithoutAChecksum() throws Exception
    {
        StartCopy(false);
        assertEquals(SCSIResult.scsiError, Read(16, 8));
        byte[] expected = Copied(16, 8);
        for (int i = 0; i < expected.length; i++)
        {
            expected[i] = PATTERN[i % 2];
        }
        assertArrayEquals(expected, StandIn.Sectors(StandIn.TARGET, 16, 8));
        assertNull(StopTarget());
    }

    @Test
    public void GoesOnFromAChecksumStateGivenBack() throws Exception
    {
        StartCopy(true);
        Read(0, 8);
        __Mediator.SelectDevice((byte) 0, (byte) 1, (byte) 0);
        byte[] state = __Mediator.GetChecksumCalculationState();
        StopTarget();

        StartCopy(true);
        __Mediator.SelectDevice((byte) 0, (byte) 1, (byte) 0);
        __Mediator.UpdateChecksumCalculationState(state);
        __Mediator.SelectDevice((byte) 0, (byte) 0, (byte) 0);
        Read(8, 8);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(Copied(0, 16)), StopTarget());
    }

    @Test
    public void StopsCopyModeForAllDrives() throws Exception
    {
        StartCopy(true);
        __Mediator.StopDiskToDiskCopyModeForAllDrives();
        for (ATAChannel channel : __Mediator.GetControllers()[0].Channels())
        {
            assertFalse(channel.MasterDevice().IsInDiskToDiskCopyMode());
        }
    }

    @Test
    public void ReadsPlannedBlocksFromTheCacheUntilAWriteOrEvictionDropsThem() throws Exception
    {
        Select(0);
        assertTrue(__Mediator.PlanReadingInCache((byte) 0, MASTER, 0, 8, (byte) 0, 512));
        assertTrue(__Mediator.PlanReadingInCache((byte) 0, MASTER, 2, 4, (byte) 0, 512));
        assertFalse(__Mediator.PlanReadingInCache((byte) 0, MASTER, 16, 8, (byte) 0, 512));
        assertFalse(__Mediator.PlanReadingInCache((byte) 0, MASTER, 22, 257, (byte) 0, 512));
        for (long LBA = 24; LBA < 64; LBA += 8)
        {
            __Mediator.PlanReadingInCache((byte) 0, MASTER, LBA, 8, (byte) 0, 512);
        }

        // the image changes behind the cache
        Files.write(StandIn.File(StandIn.SOURCE + ".img").toPath(), new byte[64 * 512]);
        assertArrayEquals(StandIn.Content(58, 4), __Mediator.ReadSectors(
            (byte) 0, MASTER, 58, 4, (byte) 0, 512).Data());
        assertArrayEquals(new byte[4 * 512], __Mediator.ReadSectors(
            (byte) 0, MASTER, 2, 4, (byte) 0, 512).Data());

        __Mediator.WriteSectors(new byte[512], (byte) 0, MASTER, 63, 1, (byte) 0, 512);
        assertArrayEquals(new byte[4 * 512], __Mediator.ReadSectors(
            (byte) 0, MASTER, 58, 4, (byte) 0, 512).Data());
    }
}
