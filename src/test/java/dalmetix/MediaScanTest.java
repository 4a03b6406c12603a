/*
 * Checks the mediator's media scan on a 1000-sector source image whose sector 300 is bad: a
 * background scan queues one result per block, and the tests drain and poll that queue. Each test
 * ends any scan it starts, by MediaScanEnd, AbortOperation or Stop.
 */
package dalmetix;

import static org.junit.Assert.*;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

public class MediaScanTest
{
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    /** A scan this long runs for seconds: the blocks past the image's end fail at once. */
    private static final long LONG_SCAN_END = 1L << 27;
    private DrivesMediator __Mediator;

    @Before
    public void SetUp() throws Exception
    {
        StandIn.Image(StandIn.SOURCE, 1000, 300);
        StandIn.Image(StandIn.TARGET, 64);
        __Mediator = StandIn.Identified();
    }

    /**
     * Drains the queued scan results into a list, so a later call sees only results queued since.
     */
    private ArrayList<ATAResultWithData> Flush()
    {
        return new ArrayList<ATAResultWithData>(Arrays.asList(__Mediator.MediaScanFlushResults()));
    }

    /** Asserts that the scan has ended: it makes no result after a pause. */
    private void AssertScanEnded() throws Exception
    {
        // Results already under way are drained first, so only the second pause must pass with
        // none new.
        Thread.sleep(200);
        Flush();
        Thread.sleep(100);
        assertEquals(0, __Mediator.MediaScanFlushResults().length);
    }

    @Test
    public void ScansEachBlockByReadingAndByVerifying() throws Exception
    {
        for (MediaScanType type : MediaScanType.values())
        {
            __Mediator.MediaScanStart(0L, 1000L, type);
            ArrayList<ATAResultWithData> results = new ArrayList<ATAResultWithData>();
            // Results arrive in the background, and the ten-second limit makes a stalled scan fail
            // the count below instead of hanging.
            long deadline = System.currentTimeMillis() + 10000;
            while (results.size() < 4 && System.currentTimeMillis() < deadline)
            {
                results.addAll(Flush());
            }
            __Mediator.MediaScanEnd();

            // 1000 sectors in 256-sector blocks make four blocks, 0–255, 256–511, 512–767 and
            // 768–999, and only the second holds bad sector 300.
            assertEquals(4, results.size());
            for (int i = 0; i < results.size(); i++)
            {
                assertEquals(i == 1 ? ATAResult.ataERR : ATAResult.ataOk,
                    results.get(i).AtaResult());
            }
            // After MediaScanEnd nothing more is queued, so the next scan type starts from an
            // empty queue.
            assertEquals(0, Flush().size());
        }
    }

    @Test
    public void ScansOneBlockUpToTheScansEnd()
    {
        // The scan's end, 300, bounds the read below, and the flush drops what the brief scan
        // queued.
        __Mediator.MediaScanStart(0L, 300L, MediaScanType.mstVerify);
        __Mediator.MediaScanEnd();
        Flush();

        // 100 to 299: a block of 256 sectors would reach the bad sector 300
        ATAResultWithData result = __Mediator.MediaScanRead(100L);
        assertEquals(ATAResult.ataOk, result.AtaResult());
        assertTrue(result.IntegerResult() >= 0);
        assertEquals(1, Flush().size());
    }

    @Test
    public void AnAbortFailsCommandsAndEndsAScanUntilCancelled() throws Exception
    {
        // The long range keeps the scan running when the abort arrives.
        __Mediator.MediaScanStart(0L, LONG_SCAN_END, MediaScanType.mstVerify);
        __Mediator.AbortOperation();
        AssertScanEnded();

        assertEquals(SCSIResult.scsiError,
            __Mediator.ReadSectors((byte) 0, MASTER, 0, 1, (byte) 0, 512).SCSIResult());
        assertEquals(ATAIdentifyStatus.idsTimeoutOrAbort,
            __Mediator.IdentifyDevice(MASTER, 0).Status());

        __Mediator.CancelAbortOperation();
        assertEquals(SCSIResult.scsiOk,
            __Mediator.ReadSectors((byte) 0, MASTER, 0, 1, (byte) 0, 512).SCSIResult());
    }

    @Test
    public void StopEndsARunningScan() throws Exception
    {
        __Mediator.MediaScanStart(0L, LONG_SCAN_END, MediaScanType.mstVerify);
        __Mediator.__CurrentDevice.Stop();
        AssertScanEnded();
    }
}
