package dalmetix;

import static org.junit.Assert.*;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;
import dalmetix.System.LinuxRecognizer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

public class ChannelTest
{
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    private DrivesMediator __Mediator;

    @Before
    public void SetUp() throws Exception
    {
        StandIn.Image(StandIn.SOURCE, 64, 40);
        StandIn.Image(StandIn.TARGET, 64);
        __Mediator = new DrivesMediator(new LinuxRecognizer());
    }

    private static ATARegisters Registers(int command, long LBA, int count)
    {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir2, (byte) count);
        regs.Set(IDERegister.ir3, (byte) LBA);
        regs.Set(IDERegister.ir4, (byte) (LBA >> 8));
        regs.Set(IDERegister.ir5, (byte) (LBA >> 16));
        regs.Set(IDERegister.ir6, (byte) 0xE0);
        regs.Set(IDERegister.ir7, (byte) command);
        return regs;
    }

    /** Starts a command by register writes alone, leaving its data at the data port. */
    private void Start(int command, long LBA)
    {
        ATARegisters regs = Registers(command, LBA, 1);
        for (IDERegister reg : new IDERegister[] {IDERegister.ir6, IDERegister.ir2,
            IDERegister.ir3, IDERegister.ir4, IDERegister.ir5, IDERegister.ir7})
        {
            __Mediator.WriteB(reg, regs.Get(reg));
        }
    }

    @Test
    public void FindsControllersChannelsAndUnknownDevices()
    {
        ATAController[] controllers = new LinuxRecognizer().FindDrives();
        assertEquals(2, controllers.length);
        assertEquals("SATA IDE Controller", controllers[0].FriendlyName());
        assertEquals(") IDE Controller", controllers[1].FriendlyName());

        int[][] expected = {{0xc020, 0xc032, 1}, {0xc000, 0xc012, 0}, {0x1f0, 0x3f6, 2}};
        HDDChannel[] channels = {(HDDChannel) controllers[0].Channels().get(0),
            (HDDChannel) controllers[0].Channels().get(1),
            (HDDChannel) controllers[1].Channels().get(0)};
        assertEquals(2, controllers[0].Channels().size());
        assertEquals(1, controllers[1].Channels().size());
        for (int i = 0; i < channels.length; i++)
        {
            assertEquals(expected[i][0], channels[i].BasePort());
            assertEquals(expected[i][1], channels[i].AltPort());
            for (ATADevice device : channels[i].Devices())
            {
                assertEquals(ATAUnknownDevice.class, device.getClass());
                assertEquals(expected[i][2], device.OSDeviceId());
                assertNull(device.IdentifyData());
            }
            assertEquals(ATADeviceLocation.dlSlave, channels[i].SlaveDevice().Location());
        }
    }

    @Test
    public void FindsAControllerOnTheFirstLineAndOneBehindABridge() throws Exception
    {
        Path root = Path.of(Constants.MACHINE_ROOT);
        Path lspci = root.resolve("sbin/lspci");
        Path slot = root.resolve("sys/devices/pci0000:00/0000:00:1c.0/0000:02:00.0");
        Path link = root.resolve("sys/bus/pci/devices/0000:02:00.0");
        String listing = Files.readString(lspci);
        Files.createDirectories(slot.resolve("host4"));
        Files.createDirectories(slot.resolve("host5"));
        Files.createSymbolicLink(link, slot.toAbsolutePath());
        try
        {
            Files.writeString(lspci, "#!/bin/sh\ncat <<'LISTING'\n"
                + "00:1f.2 IDE interface: (Legacy Family) SATA IDE Controller\n"
                + "\tI/O ports at c000 [size=8]\n\tI/O ports at c010 [size=4]\n\n"
                + "02:00.0 IDE interface: (Legacy Family) IDE Controller\n\n"
                + "LISTING\n");
            ATAController[] controllers = new LinuxRecognizer().FindDrives();
            assertEquals(2, controllers.length);
            assertEquals(0xc000, ((HDDChannel) controllers[0].Channels().get(0)).BasePort());
            assertEquals(4, controllers[1].Channels().get(0).MasterDevice().OSDeviceId());
        }
        finally
        {
            Files.writeString(lspci, listing);
            Files.delete(link);
        }
    }

    @Test
    public void StartsOnTheFirstDeviceAndNeedsATwoChannelSATAController()
    {
        ATAController[] controllers = __Mediator.GetControllers();
        assertSame(controllers[0].Channels().get(0).MasterDevice(), __Mediator.__CurrentDevice);

        ATAController oneChannel = new ATAController("SATA", "SATA");
        oneChannel.Channels().add(controllers[0].Channels().get(0));
        for (ATAController[] found : new ATAController[][] {{}, {controllers[1]}, {oneChannel}})
        {
            try
            {
                new DrivesMediator(() -> found);
                fail();
            }
            catch (UnsupportedOperationException expected)
            {
            }
        }
    }

    @Test
    public void SelectsADeviceAndRejectsWrongIndices()
    {
        __Mediator.SelectDevice((byte) 0, (byte) 1, (byte) 1);
        assertSame(__Mediator.GetControllers()[0].Channels().get(1).SlaveDevice(),
            __Mediator.__CurrentDevice);

        for (byte[] wrong : new byte[][] {{0, 2, 0}, {0, 0, 2}})
        {
            try
            {
                __Mediator.SelectDevice(wrong[0], wrong[1], wrong[2]);
                fail();
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }

    @Test
    public void IdentifyReplacesTheDeviceOfADriveAndKeepsAnEmptySlot()
    {
        ATAChannel channel = __Mediator.GetControllers()[0].Channels().get(0);
        ATADevice slave = channel.SlaveDevice();

        ATAIdentifyStatusWithData result = __Mediator.IdentifyDevice(MASTER, 0);
        assertEquals(ATAIdentifyStatus.idsDiskDetected, result.Status());
        assertEquals(ATADisk.class, channel.MasterDevice().getClass());
        assertArrayEquals(result.DeviceInfo(), channel.MasterDevice().IdentifyData());
        assertEquals(1, channel.MasterDevice().OSDeviceId());
        // model, words 27-46: the first character of each word in its high byte
        assertEquals('0', (char) result.DeviceInfo()[54]);
        assertEquals('c', (char) result.DeviceInfo()[55]);

        result = __Mediator.IdentifyDevice(ATADeviceLocation.dlSlave, 0);
        assertEquals(ATAIdentifyStatus.idsNotDetected, result.Status());
        assertSame(slave, channel.SlaveDevice());
    }

    @Test
    public void ReadsAndWritesRegistersAndTheDataPort() throws Exception
    {
        __Mediator.WriteB(IDERegister.ir3, (byte) 0x5A);
        assertEquals((byte) 0x5A, __Mediator.ReadB(IDERegister.ir3));

        Start(0x20, 3);
        byte[] sector = StandIn.Content(3, 1);
        assertEquals((short) ((sector[0] & 0xFF) | sector[1] << 8),
            __Mediator.ReadW(IDERegister.ir0, MASTER));

        Start(0x30, 5);
        for (int i = 0; i < 256; i++)
        {
            __Mediator.WriteW(IDERegister.ir0, (short) 0x4241);
        }
        assertEquals(0x41, StandIn.Sectors(StandIn.SOURCE, 5, 1)[0]);
        assertEquals(0x42, StandIn.Sectors(StandIn.SOURCE, 5, 1)[511]);
    }

    @Test
    public void MovesSectorsDirectly() throws Exception
    {
        Start(0x20, 7);
        ATAResultWithData read = __Mediator.ReadSectorDirect();
        assertEquals(512, read.IntegerResult());
        assertArrayEquals(StandIn.Content(7, 1), read.Data());

        Start(0x30, 8);
        assertEquals(512, __Mediator.WriteSectorDirect(StandIn.Content(20, 1)));
        assertArrayEquals(StandIn.Content(20, 1), StandIn.Sectors(StandIn.SOURCE, 8, 1));
    }

    @Test
    public void ProcessesCommandsInOutAndNone() throws Exception
    {
        ATAResultWithData read = __Mediator.ProcessATACommand(
            Registers(0x20, 3, 2), null, DataDirection.ddIn, 1000, 1024);
        assertEquals(ATAResult.ataOk, read.AtaResult());
        assertArrayEquals(StandIn.Content(3, 2), read.Data());

        ATAResultWithData write = __Mediator.ProcessATACommand(
            Registers(0x30, 10, 2), StandIn.Content(30, 2), DataDirection.ddOut, 1000, 1024);
        assertEquals(ATAResult.ataOk, write.AtaResult());
        assertEquals(1024, write.IntegerResult());
        assertArrayEquals(StandIn.Content(30, 2), StandIn.Sectors(StandIn.SOURCE, 10, 2));

        assertEquals(ATAResult.ataOk, __Mediator.ProcessATACommand(
            Registers(0x40, 30, 10), null, DataDirection.ddNone, 1000, 0).AtaResult());
        assertEquals(ATAResult.ataERR, __Mediator.ProcessATACommand(
            Registers(0x40, 35, 10), null, DataDirection.ddNone, 1000, 0).AtaResult());

        read = __Mediator.ProcessATACommand(
            Registers(0x20, 38, 4), null, DataDirection.ddIn, 1000, 2048);
        assertEquals(ATAResult.ataERR, read.AtaResult());
        assertEquals(1024, read.IntegerResult());
        assertArrayEquals(StandIn.Content(38, 2), read.Data());
    }

    @Test
    public void ReadsStatusAndCollectsErrorsForTheMonitor()
    {
        ATAStatus idle = __Mediator.ReadStatus(MASTER);
        assertTrue(idle.ready && idle.drsc && !idle.busy && !idle.dreq && !idle.error);

        Start(0x20, 0);
        assertTrue(__Mediator.ReadStatusImmediate(MASTER).dreq);

        // an unknown command aborts (ABRT); a later good command clears the error register
        assertEquals(ATAResult.ataERR, __Mediator.ProcessATACommand(
            Registers(0xE5, 0, 0), null, DataDirection.ddNone, 1000, 0).AtaResult());
        assertEquals(ATAResult.ataOk, __Mediator.ProcessATACommand(
            Registers(0x40, 0, 1), null, DataDirection.ddNone, 1000, 0).AtaResult());
        assertEquals(0x04, __Mediator.GetStatusForMonitor(MASTER).errorByte);
        assertEquals(0x00, __Mediator.GetStatusForMonitor(MASTER).errorByte);
    }

    @Test
    public void ResetEndsACommandAndSelectsTheDevice()
    {
        Start(0x20, 0);
        __Mediator.Reset(ATADeviceLocation.dlSlave);
        assertEquals((byte) 0xB0, __Mediator.ReadB(IDERegister.ir6));
        __Mediator.WriteB(IDERegister.ir6, (byte) 0xA0);
        assertFalse(__Mediator.ReadStatusImmediate(MASTER).dreq);
    }

    @Test
    public void RejectsANullLocationAndAMissingChannel()
    {
        ATAController[] found = new LinuxRecognizer().FindDrives();
        DrivesMediator noDevice =
            new DrivesMediator(() -> new ATAController[] {new ATAController("", ""), found[0]});
        Runnable[] calls = {() -> __Mediator.ReadStatus(null),
            () -> __Mediator.IdentifyDevice(null, 0), () -> __Mediator.Reset(null),
            () -> noDevice.ReadB(IDERegister.ir7), () -> noDevice.ReadSectorDirect()};
        for (Runnable call : calls)
        {
            try
            {
                call.run();
                fail();
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }
}
