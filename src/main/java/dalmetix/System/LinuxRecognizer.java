/*
 * Finds disk controllers by parsing the text output of lspci -v together with the host entries
 * under each PCI slot's sysfs directory. FindDrives runs the command and hands its output to
 * CreateControllers, which builds a SATA controller and an IDE controller by scanning for one
 * phrase per kind. For each matching device block the slot name is cut from the start of the line.
 * SATA blocks yield I/O port pairs that become channels, while IDE blocks get the fixed legacy
 * port pairs. Device ids come from the sorted numeric suffixes of hostN entries in the slot's
 * directory, and each channel's master and slave share one id.
 */
package dalmetix.System;

import dalmetix.ATAController;
import dalmetix.ATADeviceException;
import dalmetix.ATAUnknownDevice;
import dalmetix.Constants;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;
import dalmetix.HDDChannel;
import dalmetix.HDDController;

import atola.Common.AtolaLogger;
import atola.Common.CommonConstants;
import atola.Common.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public final class LinuxRecognizer implements IRecognizer
{    
    private static final String LSPCI_COMMAND = Constants.MACHINE_ROOT + "/sbin/lspci -v";
    private static final String IO_PORTS_PHRAZE = "I/O ports at";
    /**
     * Holds a link to every PCI slot's directory, wherever its bridges put it.
     */
    private static final String BASE_DEVICE_DIRECTORY =
            Constants.MACHINE_ROOT + "/sys/bus/pci/devices";
    private static final String SLOT_DIRECTORY_PREFIX = "0000:";
    private static final String HOST_WORD = "host";
    /**
     * lspci -v separates the devices' blocks of lines with an empty line.
     */
    private static final String END_OF_DEVICE_BLOCK =
            CommonConstants.NEW_LINE + CommonConstants.NEW_LINE;
    
    /**
     * Added to the second I/O port of a SATA pair to give the channel's alternate port.
     */
    private static final int ALT_PORT_OFFSET = 2;
    
    private static final String SATA_IDE_CONTROLLER_PHRAZE = "SATA IDE Controller";
    /**
     * The leading ')' keeps this phrase from matching inside "SATA IDE Controller", which has no
     * ')' before "IDE".
     */
    private static final String IDE_CONTROLLER_PHRAZE = ") IDE Controller";
            
    /**
     * Legacy IDE ports are fixed here rather than read from the lspci output.
     */
    private static final int IDE_PRIMARY_BASE_PORT = 0x01f0;
    private static final int IDE_PRIMARY_ALT_PORT = 0x03f6;
    private static final int IDE_SECONDARY_BASE_PORT = 0x0170;
    private static final int IDE_SECONDARY_ALT_PORT = 0x0376;    
    
    /**
     * Needs at least two host ids for the primary channel and at least four for the secondary. The
     * primary uses ids[0] and the secondary uses ids[2] for both master and slave. With host0 to
     * host3 the ids are [0,1,2,3], giving ids 0 and 2; with three hosts only the primary channel
     * is made.
     */
    private void CreateIDEChannels(HDDController controller, 
            String slotName, String deviceInfo)
    {
        Integer[] deviceIds = GetDeviceIdentifiers(slotName);
        if (deviceIds.length < 2) 
        {
            return;
        }
        
        HDDChannel channel = CreateIDEChannel(controller, 
                IDE_PRIMARY_BASE_PORT, IDE_PRIMARY_ALT_PORT, 
                deviceIds[0], deviceIds[0]);                
        
        controller.Channels().add(channel);
        if (deviceIds.length < 4) 
        {
            return;
        }      
        
        channel = CreateIDEChannel(controller, 
                IDE_SECONDARY_BASE_PORT, IDE_SECONDARY_ALT_PORT,
                deviceIds[2], deviceIds[2]); 
        
        controller.Channels().add(channel);
    }

    /**
     * Master and slave are created as unknown devices on the same channel, using the ids given.
     */
    private HDDChannel CreateIDEChannel(HDDController controller, 
            int basePort, int altPort, int masterId, int slaveId)
    {
        HDDChannel channel = new HDDChannel(controller, 
                basePort, 
                altPort, 
                PortCommutation.IDE);
        
        ATAUnknownDevice master = new ATAUnknownDevice(channel, 
                ATADeviceLocation.dlMaster, masterId);
        ATAUnknownDevice slave = new ATAUnknownDevice(channel, 
                ATADeviceLocation.dlSlave, slaveId);

        channel.SetMasterDevice(master);
        channel.SetSlaveDevice(slave);
        
        return channel;
    }
    
    /**
     * Loops over each occurrence of the phrase, trimming deviceInfo every time so the next indexOf
     * starts further on. The controller is returned with no channels when the phrase never occurs.
     */
    private HDDController CreateController(String controllerPhraze, 
            String deviceInfo, PortCommutation portCommutation)
            throws ATADeviceException
    {
        int controllerIndex = deviceInfo.indexOf(controllerPhraze);
        
        HDDController result = new HDDController(controllerPhraze, controllerPhraze);
        while (controllerIndex >= 0)
        {
            // Moves to the start of the matched line, where lspci puts the slot address; the slot
            // name is the text up to the first space, such as "00:1f.2" from "00:1f.2 IDE
            // interface: ...".
            deviceInfo = TakeSubstringStartingFromId(deviceInfo, controllerIndex);
            
            String slotName = GetSlotName(deviceInfo);
            deviceInfo = deviceInfo.substring(slotName.length());
            
            // Index of the empty line that ends this block; when none follows it is -1, and the
            // loop below then collects no ports.
            int nextDeviceIndex = deviceInfo.indexOf(END_OF_DEVICE_BLOCK);
                                    
            int ioPortsIndex = -1;
            
            if (controllerPhraze.equals(SATA_IDE_CONTROLLER_PHRAZE))
            {
                ArrayList<String> ports = new ArrayList<String>();
                // Ports are collected only while the phrase occurs before the empty line that ends
                // the device's block.
                while (((ioPortsIndex = deviceInfo.indexOf(IO_PORTS_PHRAZE)) >= 0) &&
                        (ioPortsIndex < nextDeviceIndex))
                {
                    // Skips the phrase and the single space after it, leaving the port's hex
                    // digits at the start; for "I/O ports at f090 [size=8]" the port taken is
                    // "f090".
                    deviceInfo = deviceInfo.substring(ioPortsIndex + 
                            IO_PORTS_PHRAZE.length() + 1);

                    int firstSpaceIndex = deviceInfo.indexOf(" ");
                    if (firstSpaceIndex < 0) 
                    {
                        throw new ATADeviceException("firstSpaceIndex < 0");
                    }
                    String port = deviceInfo.substring(0, firstSpaceIndex);            
                    ports.add(port);
                
                    // Cuts past the port and recomputes the block end, so the next search is
                    // measured against the trimmed text.
                    deviceInfo = deviceInfo.substring(port.length());
                    nextDeviceIndex = deviceInfo.indexOf(END_OF_DEVICE_BLOCK);
                }
                CreateChannels(result, ports, slotName, portCommutation);
            }
            else if (controllerPhraze.equals(IDE_CONTROLLER_PHRAZE))
            {
                CreateIDEChannels(result, slotName, deviceInfo);
                // The current device's phrase still follows the removed slot name; skipping past
                // it makes the search below find a later device.
                controllerIndex = deviceInfo.indexOf(controllerPhraze);
                deviceInfo = deviceInfo.substring(controllerIndex + controllerPhraze.length());
            }
            else
            {
                throw new UnsupportedOperationException("CreateHDDController: " + controllerPhraze);
            }
            
            controllerIndex = deviceInfo.indexOf(controllerPhraze);
        }
        return result;
    }

    /**
     * Lists the slot's sysfs directory and keeps entries named host followed by an integer;
     * entries with other suffixes are ignored. Sorting is numeric, so host10 comes after host2.
     */
    private Integer[] GetDeviceIdentifiers(String slotName)
    {
        File file = new File(BASE_DEVICE_DIRECTORY + "/" + SLOT_DIRECTORY_PREFIX + slotName);
        String[] children = file.list();
        
        ArrayList<Integer> deviceIdList = new ArrayList<Integer>();
        for (int i = 0; i < children.length; i ++)
        {
            String childFile = children[i];
            if (childFile.startsWith(HOST_WORD))
            {
                childFile = childFile.substring(HOST_WORD.length());
                
                try
                {
                    int deviceId = Integer.parseInt(childFile);
                    deviceIdList.add(deviceId);
                }
                catch (NumberFormatException ex)
                {
                    
                }
            }
        }
        
        Integer[] deviceIds = Helper.ConvertToArray(deviceIdList, Integer.class);
        Arrays.sort(deviceIds);   
        
        return deviceIds;
    }

    /**
     * Assumes a space follows the slot name; without one, indexOf gives -1 and substring throws.
     */
    private String GetSlotName(String deviceInfo)
    {
        int firstSpaceIndex = deviceInfo.indexOf(" ");
        String result = deviceInfo.substring(0, firstSpaceIndex);
        return result;
    }

    private String RunLinuxCommand()
    {
        String result = Helper.RunShellCommand(LSPCI_COMMAND);
        return result;
    }

    /**
     * Builds the SATA controller first and then the IDE one from the same text. Any exception is
     * logged and ends the scan, so the array holds both controllers, only the SATA one, or none. A
     * controller whose phrase is absent is still included, with no channels.
     */
    private ATAController[] CreateControllers(String deviceInfo) 
            throws ATADeviceException
    {
        ArrayList<ATAController> list = new ArrayList<ATAController>();
        
        try        
        {                          
            HDDController sataController = CreateController(SATA_IDE_CONTROLLER_PHRAZE, 
                    deviceInfo, PortCommutation.SATA);  
            list.add(sataController);
                    
            HDDController ideController = CreateController(IDE_CONTROLLER_PHRAZE, 
                    deviceInfo, PortCommutation.IDE);  
            list.add(ideController);
        }
        catch (Exception ex)
        {
            AtolaLogger.WriteCritical(ex);
        }
                        
        ATAController[] result = new ATAController[list.size()];
        list.toArray(result);
        
        return result;
    }

    /**
     * Reads ports as base and alternate pairs in lspci order, ignoring an odd last port. Pair i/2
     * uses device id i/2, and a missing id throws. Ports ["f090","f080","f070","f060"] give
     * channels 0xF090/0xF082 and 0xF070/0xF062.
     */
    private void CreateChannels(HDDController controller, ArrayList<String> ports, 
            String slotName, PortCommutation port) throws ATADeviceException
    {
        Integer[] deviceIds = GetDeviceIdentifiers(slotName);
        
        for (int i = 0; i < ports.size() - 1; i += 2)
        {
            String basePortString = ports.get(i);
            String altPortString = ports.get(i + 1);
            
            int basePort = Integer.parseInt(basePortString, 16);
            int altPort = Integer.parseInt(altPortString, 16) + ALT_PORT_OFFSET;
            
            HDDChannel channel = new HDDChannel(controller, basePort, altPort, port);
            
            int deviceIndex = i / 2;
            if (deviceIds.length <= deviceIndex) 
            {
                throw new ATADeviceException("deviceIds.size() <= deviceIndex");
            }
            
            // Inserting at index 0 puts channels in the reverse of the pair order, so the last
            // pair listed ends up first.
            controller.Channels().add(0, channel);
            //find devices on channel
            int deviceId = deviceIds[deviceIndex];
            ATAUnknownDevice masterDevice = new ATAUnknownDevice(channel, 
                    ATADeviceLocation.dlMaster, deviceId);

            channel.SetMasterDevice(masterDevice);
            AtolaLogger.WriteInfo("Device with Id=" + deviceId + 
                    " was added to channel with port " + channel.BasePort());

            ATAUnknownDevice slaveDevice = new ATAUnknownDevice(channel, 
                    ATADeviceLocation.dlSlave, deviceId);

            channel.SetSlaveDevice(slaveDevice);
        }
    }

    /**
     * Walks back from the index to the preceding NEW_LINE and returns the text after it, or the
     * whole text when the index lies on the first line. Only the first character of NEW_LINE is
     * compared.
     */
    private String TakeSubstringStartingFromId(String deviceInfo, int controllerPhrazeIndex)
    {
        char ch = deviceInfo.charAt(controllerPhrazeIndex);
        int index = controllerPhrazeIndex;
        
        char newLineChar = CommonConstants.NEW_LINE.charAt(0);
        while ((ch != newLineChar) && (index >= 0))
        {
            index--;
            ch = (index >= 0) ? deviceInfo.charAt(index) : newLineChar;
        }
            
        return deviceInfo.substring(index + 1);
    }    
    
    /**
     * Empty command output gives an empty array without any parsing; a thrown ATADeviceException
     * is logged and also yields an empty array.
     */
    @Override
    public ATAController[] FindDrives()
    {       
        String commandResult = RunLinuxCommand();        
        if (commandResult.equals(""))
        {
            return new ATAController[0];
        }
        
        ATAController[] result = new ATAController[0];
        try
        {
            result = CreateControllers(commandResult);
        }
        catch (ATADeviceException ex)
        {
            AtolaLogger.WriteError("LinuxRecognizer.CreateControllers: " + 
                    ex.toString());
        }

        return result;
    }
}
