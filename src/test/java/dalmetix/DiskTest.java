package dalmetix;

import static org.junit.Assert.*;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.FillType;
import dalmetix.Enums.SCSIResult;

import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

public class DiskTest
{
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    private DrivesMediator __Mediator;

    @Before
    public void SetUp() throws Exception
    {
        StandIn.Image(StandIn.SOURCE, 600, 40, 500);
        StandIn.Image(StandIn.TARGET, 64);
        __Mediator = StandIn.Identified();
    }

    private SCSIResultWithData Read(long LBA, int LBCount) throws Exception
    {
        return __Mediator.ReadSectors((byte) 0, MASTER, LBA, LBCount, (byte) 0, 512);
    }

    private static void AssertResult(SCSIResult expected, byte[] expectedData,
        SCSIResultWithData result)
    {
        assertEquals(expected, result.SCSIResult());
        assertArrayEquals(expectedData, result.Data());
    }

    @Test
    public void ReadsSectorsUpToABadOne() throws Exception
    {
        AssertResult(SCSIResult.scsiOk, StandIn.Content(10, 8), Read(10, 8));
        AssertResult(SCSIResult.scsiError, StandIn.Content(36, 4), Read(36, 8));
        AssertResult(SCSIResult.scsiError, new byte[0], Read(40, 1));
    }

    @Test
    public void ReadsWithATimeout() throws Exception
    {
        AssertResult(SCSIResult.scsiOk, StandIn.Content(10, 8),
            __Mediator.ReadSectorsTimeout((byte) 0, MASTER, 10, 8, (byte) 0, 512, 100));
        AssertResult(SCSIResult.scsiError, StandIn.Content(38, 2),
            __Mediator.ReadSectorsTimeout((byte) 0, MASTER, 38, 8, (byte) 0, 512, 100));
    }

    @Test
    public void SendsLongRequestsAsCommandsOf256Sectors() throws Exception
    {
        AssertResult(SCSIResult.scsiOk, StandIn.Content(41, 300), Read(41, 300));
        AssertResult(SCSIResult.scsiError, StandIn.Content(200, 300), Read(200, 350));
    }

    @Test
    public void WritesSectorsAndFailsPastTheEnd() throws Exception
    {
        byte[] data = StandIn.Content(1000, 4);
        assertEquals(SCSIResult.scsiOk, __Mediator.WriteSectors(
            data, (byte) 0, MASTER, 10, 4, (byte) 0, 512).SCSIResult());
        AssertResult(SCSIResult.scsiOk, data, Read(10, 4));

        assertEquals(SCSIResult.scsiError, __Mediator.WriteSectors(
            data, (byte) 0, MASTER, 598, 4, (byte) 0, 512).SCSIResult());
    }

    @Test
    public void VerifiesSectors() throws Exception
    {
        assertEquals(SCSIResult.scsiOk,
            __Mediator.VerifySectors((byte) 0, MASTER, 0, 40, (byte) 0).SCSIResult());
        assertEquals(SCSIResult.scsiError,
            __Mediator.VerifySectors((byte) 0, MASTER, 30, 20, (byte) 0).SCSIResult());
    }

    @Test
    public void ErasesWithAPatternAndWithLBANumbers() throws Exception
    {
        assertEquals(SCSIResult.scsiOk, __Mediator.EraseWithPattern((byte) 0, MASTER, 100, 300,
            (byte) 0, 512, FillType.Pattern, "DEADBEEF").SCSIResult());
        byte[] sectors = Read(100, 300).Data();
        for (int i = 0; i < sectors.length; i += 4)
        {
            assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF},
                Arrays.copyOfRange(sectors, i, i + 4));
        }

        assertEquals(SCSIResult.scsiOk, __Mediator.EraseWithPattern((byte) 0, MASTER, 99, 2,
            (byte) 0, 512, FillType.LBANumber, null).SCSIResult());
        byte[] expected = new byte[1024];
        System.arraycopy("99".getBytes(), 0, expected, 0, 2);
        System.arraycopy("100".getBytes(), 0, expected, 512, 3);
        AssertResult(SCSIResult.scsiOk, expected, Read(99, 2));
    }

    @Test
    public void InquiresAndReadsCapacity() throws Exception
    {
        byte[] standard = __Mediator.Inquiry((byte) 0, MASTER, (byte) 0, (short) 255, (byte) 0);
        assertEquals(36, standard.length);
        assertEquals(0, standard[0]);
        assertEquals("ATA     c020-master     1.0 ", new String(standard, 8, 28));
        assertEquals(20,
            __Mediator.Inquiry((byte) 0, MASTER, (byte) 0, (short) 20, (byte) 0).length);

        byte[] serial = __Mediator.Inquiry((byte) 0, MASTER, (byte) 0x80, (short) 255, (byte) 0);
        assertEquals((byte) 0x80, serial[1]);
        assertEquals("c020-master         ", new String(serial, 4, 20));
        try
        {
            __Mediator.Inquiry((byte) 0, MASTER, (byte) 0x83, (short) 255, (byte) 0);
            fail();
        }
        catch (ATADeviceException expected)
        {
        }

        ByteBuffer capacity = ByteBuffer.wrap(
            __Mediator.ReadCapacity((byte) 0, MASTER, (byte) 0, 0).Data());
        assertEquals(599, capacity.getInt());
        assertEquals(512, capacity.getInt());
    }
}
