package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.System.LinuxRecognizer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Drive images on the stand-in machine of DALMETIX_ROOT, and the mediator that finds them.
 */
final class StandIn
{
    static final File DISKS = new File(Constants.MACHINE_ROOT, "disks");
    /** The first device of DrivesMediator: the SATA controller's first channel, master. */
    static final String SOURCE = "c020-master";
    /** The target disk: the SATA controller's second channel, master. */
    static final String TARGET = "c000-master";

    /** Byte i of an image made by Image. */
    static byte[] Content(long LBA, int LBCount)
    {
        byte[] result = new byte[LBCount * Constants.STANDARD_SECTOR_SIZE];
        for (int i = 0; i < result.length; i++)
        {
            long offset = LBA * Constants.STANDARD_SECTOR_SIZE + i;
            result[i] = (byte) (offset / Constants.STANDARD_SECTOR_SIZE * 31 + offset);
        }
        return result;
    }

    static void Image(String name, int sectors, long... badSectors) throws IOException
    {
        Files.write(File(name + ".img").toPath(), Content(0, sectors));
        StringBuilder bad = new StringBuilder();
        for (long LBA : badSectors)
        {
            bad.append(LBA).append('\n');
        }
        Files.writeString(File(name + ".bad").toPath(), bad);
    }

    static File File(String name)
    {
        return new File(DISKS, name);
    }

    static byte[] Sectors(String name, long LBA, int LBCount) throws IOException
    {
        byte[] image = Files.readAllBytes(File(name + ".img").toPath());
        int start = (int) LBA * Constants.STANDARD_SECTOR_SIZE;
        return java.util.Arrays.copyOfRange(image, start,
            start + LBCount * Constants.STANDARD_SECTOR_SIZE);
    }

    /** A mediator whose current device is the identified source disk. */
    static DrivesMediator Identified()
    {
        DrivesMediator mediator = new DrivesMediator(new LinuxRecognizer());
        mediator.IdentifyDevice(ATADeviceLocation.dlMaster, 0);
        mediator.SelectDevice((byte) 0, (byte) 0, (byte) 0);
        return mediator;
    }
}
