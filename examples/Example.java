import dalmetix.DrivesMediator;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.GPIO.GPIOMediator;
import dalmetix.System.LinuxRecognizer;

import java.nio.ByteBuffer;
import java.util.HexFormat;

/**
 * Finds the machine's drives (under DALMETIX_ROOT when it is set), identifies the current drive
 * and prints its capacity, its INQUIRY product and the first bytes of sector 0; then the power
 * states of the GPIO board.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        ATADeviceLocation master = ATADeviceLocation.dlMaster;
        DrivesMediator mediator = new DrivesMediator(new LinuxRecognizer());
        mediator.IdentifyDevice(master, 0);
        // identifying replaced the device object: select the identified disk
        mediator.SelectDevice((byte) 0, (byte) 0, (byte) 0);

        ByteBuffer capacity = ByteBuffer.wrap(
            mediator.ReadCapacity((byte) 0, master, (byte) 0, 0).Data());
        long sectors = (capacity.getInt() & 0xFFFFFFFFL) + 1;
        System.out.println("capacity: " + sectors + " sectors of " + capacity.getInt() + " bytes");

        byte[] inquiry = mediator.Inquiry((byte) 0, master, (byte) 0, (short) 36, (byte) 0);
        System.out.println("product: " + new String(inquiry, 16, 16).trim());

        byte[] sector = mediator.ReadSectors((byte) 0, master, 0, 1, (byte) 0, 512).Data();
        System.out.println("sector 0: " + HexFormat.ofDelimiter(" ").formatHex(sector, 0, 24));

        GPIOMediator board = GPIOMediator.Instance();
        System.out.println("source power: " + (board.SourceDevicePower() ? "on" : "off"));
        System.out.println("target power: " + (board.TargetDevicePower() ? "on" : "off"));
    }
}
