/*
 * Checks how the mediator registers and unregisters its current drive through files under the
 * machine root's sys/class tree: unregistering writes to the device's delete file, and registering
 * writes to host1's scan file.
 */
package dalmetix;

import static org.junit.Assert.*;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.System.LinuxRecognizer;

import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;

public class RegistrationTest
{
    private static final String SYS = Constants.MACHINE_ROOT + "/sys/class/";
    /** The source drive: host 1, target 0. */
    private static final File DELETE = new File(SYS + "scsi_device/1:0:0:0/device/delete");
    private static final File SCAN = new File(SYS + "scsi_host/host1/scan");
    private DrivesMediator __Mediator;

    @Before
    public void SetUp() throws Exception
    {
        StandIn.Image(StandIn.SOURCE, 64);
        StandIn.Image(StandIn.TARGET, 64);
        // Both files start empty, so each test reads back exactly what the mediator wrote.
        Files.writeString(DELETE.toPath(), "");
        Files.writeString(SCAN.toPath(), "");
        __Mediator = new DrivesMediator(new LinuxRecognizer());
    }

    @Test
    public void ARegisteredDriveUnregistersAndDoesNotRegisterAgain() throws Exception
    {
        assertTrue(__Mediator.IsRegisteredInOs());
        __Mediator.RegisterInOs();
        __Mediator.UnregisterFromOs();
        assertEquals("1", Files.readString(DELETE.toPath()));
        // A drive that is already registered is not registered again, so the scan file stays
        // empty.
        assertEquals("", Files.readString(SCAN.toPath()));
    }

    @Test
    public void AnUnregisteredDriveRegisters() throws Exception
    {
        // Switching to the device at 0, 0, 1 gives a drive that is not registered.
        __Mediator.SelectDevice((byte) 0, (byte) 0, (byte) 1);
        assertFalse(__Mediator.IsRegisteredInOs());
        __Mediator.RegisterInOs();
        assertEquals("0 1 0", Files.readString(SCAN.toPath()));
    }

    @Test
    public void AReplacedDeviceUnregisters() throws Exception
    {
        __Mediator.IdentifyDevice(ATADeviceLocation.dlMaster, 0);
        // Identifying the source drive on a new mediator writes to its delete file.
        assertEquals("1", Files.readString(DELETE.toPath()));
    }
}
