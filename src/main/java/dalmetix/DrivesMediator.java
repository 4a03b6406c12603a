/*
 * Routes ATA register commands and SCSI-style block commands from callers to the currently
 * selected device, chosen among the controllers found by a DeviceRecognizer. Construction makes
 * the master on controller 0's first channel current. It also requires a controller whose name
 * contains "SATA" and which has more than one channel; device 0 on that controller's second
 * channel is the target disk for disk-to-disk copying. Channel-level calls go to the current
 * device's channel, while block-level calls cast the current device to ISCSI or ATADisk. Reads
 * from a disk in copy mode are followed by a write or removal of the same range on the target
 * disk. Re-identification can swap a new device object into a channel slot.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.FillType;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;
import dalmetix.System.DeviceRecognizer;
import dalmetix.System.IRecognizer;

import atola.Common.AtolaLogger;
import atola.Common.Helper;

import java.util.ArrayList;
import java.util.Arrays;

public class DrivesMediator implements IATAChannel, ISCSI
{
   protected DeviceRecognizer __DeviceRecognizer;
   /**
    * Filled once by the recognizer. Its order decides the default current device and what
    * SelectDevice's controllerIndex refers to.
    */
   protected ATAController [] __Controllers;
   protected final ATAController __SATAController;
   /**
    * Stays null if controller 0's first channel has no master. Methods that use it without a check
    * then throw NullPointerException.
    */
   protected ATADevice __CurrentDevice;

   /**
    * Discovery runs first, so both the default device choice and the SATA lookup see the
    * recognized controllers. The default device comes from controller 0, which need not be the
    * SATA controller.
    */
   public DrivesMediator(IRecognizer recognizer)
   {
      __DeviceRecognizer = new DeviceRecognizer(recognizer);
      __Controllers = __DeviceRecognizer.Find();
      __CurrentDevice = null;
      SetFirstDeviceAsCurrent();

      __SATAController = GetSATAController();
      if (__SATAController == null)
         throw new UnsupportedOperationException("DrivesMediator(): __SATAController == null");

      if (__SATAController.Channels().size() <= 1)
         throw new UnsupportedOperationException(
                 "DrivesMediator(): __SATAController.Channels().size() < 1");
   }

   /**
    * Returns null when no device is selected. Each channel-level method below turns that null into
    * IllegalArgumentException.
    */
   protected ATAChannel Channel()
   {
      if (__CurrentDevice == null)
         return null;

      return __CurrentDevice.Channel();
   }

   /**
    * Returns the first controller, in discovery order, that has more than one channel and whose
    * friendly name contains "SATA" as a case-sensitive match. Returns null if none qualifies.
    */
   protected ATAController GetSATAController()
   {
      for (ATAController controller : __Controllers)
         if (controller.Channels().size() > 1 &&
             controller.FriendlyName().contains("SATA"))
            return controller;

      return null;
   }

   /**
    * Always reads device slot 0 of channel index 1 on the SATA controller. The cast throws
    * ClassCastException if that slot holds anything other than an ATADisk.
    */
   protected ATADisk GetTargetDisk()
   {
      ATADisk result = (ATADisk)__SATAController.Channels().
                                      get(1).Devices()[0];

      return result;
   }

   /**
    * Writes the decimal text of each block's LBA at the start of that block's slice. The rest of
    * each slice keeps its bytes, which are zeros in a fresh array. For example, LBA 1000, LBCount
    * 2 and bytesPerLB 512 put "1000" at offset 0 and "1001" at offset 512.
    */
   protected void FillByteDataWithLBANumber(byte[] byteData,
                                            long LBA,
                                            int LBCount,
                                            int bytesPerLB)
   {
      int offset;
      for (int i = 0; i < LBCount; i++)
      {
         offset = bytesPerLB * i;
         String stringLBA = Long.toString(LBA + i);
         // This String.getBytes overload keeps only the low byte of each char, which is enough for
         // ASCII digits. It throws if the text would run past the array end.
         stringLBA.getBytes(0, stringLBA.length(), byteData, offset);
      }
   }

   /**
    * The current device is left unchanged (null at construction) when there are no controllers,
    * controller 0 has no channels, or its first channel has no master.
    */
   protected void SetFirstDeviceAsCurrent()
   {
      if ((__Controllers .length > 0) &&
          (__Controllers[0].Channels().size() > 0))
      {
         ATAChannel firstChannel = __Controllers[0].Channels().get(0);
         ATADevice device = firstChannel.MasterDevice();
         if (device != null)
            __CurrentDevice = device;
      }
   }

   /**
    * Acts only when the source disk is in copy mode, and then requires the target disk to be in
    * copy mode as well. A failed multi-block read, while the target is computing a checksum,
    * removes that range from the target's pending writes. Every other case, including a failed
    * single-block read, calls WriteSectors on the target with an empty array, master location and
    * the same range. For example, a failed read at LBA 500 with count 8 and checksum on removes
    * 500/8, while the same failure with count 1 still writes.
    */
   protected void WriteSectorsToTargetDiskIfNeeded(SCSIResult readingResult,
                                                   ATADisk disk,
                                                   long LBA,
                                                   int LBCount,
                                                   int bytesPerLB)
      throws ATADeviceException
   {
      if (disk.IsInDiskToDiskCopyMode())
      {
         ATADisk targetDisk = GetTargetDisk();
         if (!targetDisk.IsInDiskToDiskCopyMode())
            throw new UnsupportedOperationException("WriteSectorsToTargetDiskIfNeeded(): !targetDisk.IsInDiskToDiskCopyMode()");

         if (!readingResult.equals(SCSIResult.scsiOk) &&
             targetDisk.IsChecksumBeingCalculated() &&
             (LBCount > 1))
            targetDisk.RemoveBlockFromSectorsToWrite(LBA, LBCount);
         else
            targetDisk.WriteSectors(new byte[0],
                                    (byte)0,
                                    ATADeviceLocation.dlMaster,
                                    LBA,
                                    LBCount,
                                    (byte)0,
                                    bytesPerLB);
      }
   }

   protected void SetIdentifiedDeviceIfNew(ATADeviceLocation location,
                                           ATAChannel channel,
                                           ATAIdentifyStatusWithData result)
      throws UnsupportedOperationException
   {
      // Picks the existing device object in the slot being identified, so it can be compared with
      // the new identify data.
      ATADevice oldDevice = location.equals(ATADeviceLocation.dlMaster)
                               ? channel.MasterDevice()
                               : channel.SlaveDevice();

      // Identical identify data means the same device is still attached, so the existing object is
      // kept untouched.
      if (Arrays.equals(oldDevice.IdentifyData(), result.DeviceInfo()))
         return; // no need to create device

      ATADevice newDevice = null;

      switch (result.Status())
      {
         // A detected disk replaces the old object after stopping it. The new disk enters copy
         // mode only if the old one was in it, and then always with pattern "00", no checksum and
         // MD5, not the old settings.
         case idsDiskDetected:
            oldDevice.Stop();
            newDevice = new ATADisk(channel,
                                    location,
                                    oldDevice.OSDeviceId(),
                                    result.DeviceInfo());
            if (oldDevice.IsInDiskToDiskCopyMode())
               newDevice.InitializeDiskToDiskCopying("00", false, HashType.htMD5);

            break;

         // Unlike the disk and not-detected cases, the old device is not stopped before the
         // unknown-device object is built.
         case idsCDROMDetected:
            newDevice = new ATAUnknownDevice(channel,
                                             location,
                                             oldDevice.OSDeviceId());
            AtolaLogger.WriteWarning(new Throwable("ATAUnknownDevice was set"));
            break;

         // A timeout or abort leaves newDevice null, so the slot and the old object stay as they
         // are.
         case idsTimeoutOrAbort:
            break;

         case idsNotDetected:
            oldDevice.Stop();
            newDevice = new ATAUnknownDevice(channel,
                                             location,
                                             oldDevice.OSDeviceId());
            break;

         default:
            AtolaLogger.WriteCritical("Unsupported value  of ATAIdentifyStatus: " +
                                      result.Status().toString());
            throw new UnsupportedOperationException(result.Status().toString());
      }

      if (newDevice == null)
         return;

      // If the new object's identify data differs, it takes over the channel slot and the old
      // object is uninstalled. Otherwise the old object stays and only its identify data is
      // refreshed.
      if (!Arrays.equals(oldDevice.IdentifyData(),
                         newDevice.IdentifyData()))
      {
         if (location.equals(ATADeviceLocation.dlMaster))
            channel.SetMasterDevice(newDevice);
         else
            channel.SetSlaveDevice(newDevice);
         
         oldDevice.Uninstall();
      }
      else
         oldDevice.UpdateIdentifyData(newDevice.IdentifyData());
   }

   /**
    * controllerIndex is not bounds-checked, and any index above 127 arrives negative because byte
    * is signed. Channel and device indices are checked only against their upper bound.
    */
   public void SelectDevice(byte controllerIndex, byte channelIndex, byte deviceIndex)
   {
      ArrayList<ATAChannel> channels = __Controllers[controllerIndex].Channels();
      if (channelIndex >= channels.size())
         throw new IllegalArgumentException("Wrong selection of channel: " +
                                            "Channel=" + channelIndex);

      ATAChannel selectedChannel = channels.get(channelIndex);
      if (deviceIndex >= selectedChannel.Devices().length)
         throw new IllegalArgumentException("Wrong selection of device: " +
                                            " Device=" + deviceIndex);

      // Reads the channel's __Devices field directly, although the bound was taken from Devices().
      __CurrentDevice = selectedChannel.__Devices[deviceIndex];
   }

   public ATAController[] GetControllers()
   {
      return __Controllers;
   }

   /**
    * Forwarded without a null check. With no current device this throws NullPointerException, as
    * does CancelAbortOperation.
    */
   public void AbortOperation()
   {
      __CurrentDevice.AbortCurrentOperation();
   }

   public void CancelAbortOperation()
   {
      __CurrentDevice.CancelAbortCurrentOperation();
   }

   /**
    * This method and the channel-level ones through WriteW share one pattern: reject null
    * arguments, resolve the current device's channel, throw IllegalArgumentException if there is
    * none, then delegate unchanged.
    */
   public ATAStatus GetStatusForMonitor(ATADeviceLocation location)
   {
      if (location == null)
         throw new IllegalArgumentException("location");

      ATAChannel channel = Channel();
      if (channel == null)
         throw new IllegalArgumentException("Current channel is not identified");

      return channel.GetStatusForMonitor(location);
   }

   public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
   {
      if (location == null)
         throw new IllegalArgumentException("location");

      ATAChannel channel = Channel();
      if (channel == null)
         throw new IllegalArgumentException("Current channel is not identified");

      // The slot may get a new device object, but __CurrentDevice is not updated here and can
      // still point at the replaced object.
      ATAIdentifyStatusWithData result = channel.IdentifyDevice(location, timeout);
      SetIdentifiedDeviceIfNew(location, channel, result);

      return result;
   }

   public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData, DataDirection direction, int rdyTimeout, int transferSize)
   {
      if (direction == null)
         throw new IllegalArgumentException("direction");

      // Only outgoing transfers need a data array; for other directions byteData may be null.
      if (direction.equals(DataDirection.ddOut) && (byteData == null))
         throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && byteData == null");

      if (regs == null)
         throw new IllegalArgumentException("regs");

      ATAChannel channel = Channel();
      if (channel == null)
         throw new IllegalArgumentException("Current channel is not identified");

      return channel.ProcessATACommand(regs,
                                       byteData,
                                       direction,
                                       rdyTimeout,
                                       transferSize);
   }

   public byte ReadB(IDERegister reg)
   {
      if (reg == null)
         throw new IllegalArgumentException("reg");

      ATAChannel channel = Channel();
      if (channel == null)
         throw new IllegalArgumentException("Current channel is not identified");

      return channel.ReadB(reg);
   }

   public ATAResultWithData ReadSectorDirect()
   {
      ATAChannel channel = Channel();
      if (channel == null)
         throw new IllegalArgumentException("Current channel is not identified");

      return channel.ReadSectorDirect();
   }

   public ATAStatus ReadStatus(ATADeviceLocation location)
   {
      if (location == null)
         throw new IllegalArgumentException("location");

      ATAChannel channel = Channel();
      if (channel == null)
         throw new IllegalArgumentException("Current channel is not identified");

      return channel.ReadStatus(location);
   }

   public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
   {
      if (location == null)
         throw new IllegalArgumentException("location");

      ATAChannel channel = Channel();
      if (channel == null)
         throw new IllegalArgumentException("Current channel is not identified");

      return channel.ReadStatusImmediate(location);
   }

   public short ReadW(IDERegister reg, ATADeviceLocation location)
   {
      if (location == null)
         throw new IllegalArgumentException("location");

      if (reg == null)
         throw new IllegalArgumentException("reg");

      ATAChannel channel = Channel();
      if (channel == null)
         throw new IllegalArgumentException("Current channel is not identified");

      return channel.ReadW(reg, location);
   }

   public void Reset(ATADeviceLocation location)
   {
      if (location == null)
         throw new IllegalArgumentException("location");

      ATAChannel channel = Channel();
      if (channel == null)
         throw new IllegalArgumentException("Current channel is not identified");

      channel.Reset(location);
   }

   public void WriteB(IDERegister reg, byte value)
   {
      if (reg == null)
         throw new IllegalArgumentException("reg");

      ATAChannel channel = Channel();
      if (channel == null)
         throw new IllegalArgumentException("Current channel is not identified");

      channel.WriteB(reg, value);
   }

   public int WriteSectorDirect(byte[] data)
   {
      if (data == null)
         throw new IllegalArgumentException("data");

      ATAChannel channel = Channel();
      if (channel == null)
         throw new IllegalArgumentException("Current channel is not identified");

      return channel.WriteSectorDirect(data);
   }

   public void WriteW(IDERegister reg, short value)
   {
      if (reg == null)
         throw new IllegalArgumentException("reg");

      ATAChannel channel = Channel();
      if (channel == null)
         throw new IllegalArgumentException("Current channel is not identified");

      channel.WriteW(reg, value);
   }

   public byte[] Inquiry(byte LUN, 
                         ATADeviceLocation location, 
                         byte pageCode,
                         short allocationLength,
                         byte control)
      throws ATADeviceException
   {
      if (location == null)
         throw new IllegalArgumentException("location");

      // The cast runs before the null check. A null current device passes the cast and is reported
      // here; a device that does not implement ISCSI throws ClassCastException instead.
      ISCSI scsi = (ISCSI)__CurrentDevice;
      if (scsi == null)
         throw new IllegalArgumentException("Current device is not identified");

      byte[] result = scsi.Inquiry(LUN, location, pageCode, allocationLength, control);

      return result;
   }

   public SCSIResultWithData ReadCapacity(byte LUN, 
                                          ATADeviceLocation location,
                                          byte control,
                                          long LBA)
      throws ATADeviceException
   {
      if (location == null)
         throw new IllegalArgumentException("location");

      ISCSI scsi = (ISCSI)__CurrentDevice;
      if (scsi == null)
         throw new IllegalArgumentException("Current device is not identified");

      SCSIResultWithData result = scsi.ReadCapacity(LUN, location, control, LBA);

      return result;
   }

   public SCSIResultWithData ReadSectors(byte LUN,
                                         ATADeviceLocation location, 
                                         long LBA, 
                                         int LBCount,
                                         byte control,
                                         int bytesPerLB)
      throws ATADeviceException
   {
      if (location == null)
         throw new IllegalArgumentException("location");

      // Same ordering as above, with ATADisk: a non-disk current device throws ClassCastException
      // before the null check.
      ATADisk disk = (ATADisk)__CurrentDevice;
      if (disk == null)
         throw new IllegalArgumentException("Current device is not identified");

      SCSIResultWithData result = disk.ReadSectors(LUN,
                                                   location,
                                                   LBA,
                                                   LBCount,
                                                   control,
                                                   bytesPerLB);

      // The target disk is updated after every read, whatever its outcome. The caller still gets
      // the source read's own result, and an ATADeviceException from the target propagates
      // instead.
      WriteSectorsToTargetDiskIfNeeded(result.SCSIResult(),
                                       disk,
                                       LBA,
                                       LBCount,
                                       bytesPerLB);
      return result;
   }
   
   public SCSIResultWithData ReadSectorsTimeout(byte LUN,
                                                ATADeviceLocation location, 
                                                long LBA,
                                                int LBCount, 
                                                byte control, 
                                                int bytesPerLB,
                                                int timeOut)
      throws ATADeviceException
   {
      if (location == null)
         throw new IllegalArgumentException("location");

      ATADisk disk = (ATADisk)__CurrentDevice;
      if (disk == null)
         throw new IllegalArgumentException("Current device is not identified");

      // Same flow as ReadSectors, with the timeout passed through to the disk.
      SCSIResultWithData result = disk.ReadSectorsTimeout(LUN,
                                                          location,
                                                          LBA,
                                                          LBCount,
                                                          control,
                                                          bytesPerLB,
                                                          timeOut);
      WriteSectorsToTargetDiskIfNeeded(result.SCSIResult(),
                                       disk,
                                       LBA,
                                       LBCount,
                                       bytesPerLB);
      return result;
   }

   /**
    * Nothing is checked here. A null or non-disk current device fails at the cast or the call.
    */
   public boolean PlanReadingInCache(byte LUN,
                                     ATADeviceLocation location,
                                     long LBA, int LBCount,
                                     byte control, int bytesPerLB)
   {
      ATADisk ataDisk = (ATADisk)__CurrentDevice;
      boolean result = ataDisk.PlanReadingInCache(LUN,
                                                  location,
                                                  LBA,
                                                  LBCount,
                                                  control,
                                                  bytesPerLB);
      return result;
   }

   public SCSIResultWithData VerifySectors(byte LUN, ATADeviceLocation location, 
                                                    long LBA, 
                                                    int LBCount, 
                                                    byte control)
      throws ATADeviceException
   {
      if (location == null)
         throw new IllegalArgumentException("location");

      ISCSI scsi = (ISCSI)__CurrentDevice;
      if (scsi == null)
         throw new IllegalArgumentException("Current device is not identified");

      // The verify's elapsed time is stored in the result's long field in microseconds. For
      // example, 2,500,000 ns becomes 2500. The int cast wraps after about 2147 seconds.
      long start = System.nanoTime();
      SCSIResultWithData result = scsi.VerifySectors(LUN, location, LBA, LBCount, control);
      long end = System.nanoTime();
      int time = (int)((end - start) / 1000);
      result.SetLongResult(time);
      
      return result;
   }

   public SCSIResultWithData WriteSectors(byte[] byteData,
                                          byte LUN, 
                                          ATADeviceLocation location, 
                                          long LBA, 
                                          int LBCount,
                                          byte control,
                                          int bytesPerLB)
      throws ATADeviceException
   {
      if (location == null)
         throw new IllegalArgumentException("location");

      ISCSI scsi = (ISCSI)__CurrentDevice;
      if (scsi == null)
         throw new IllegalArgumentException("Current device is not identified");

      // Writes go to the current device only and are not mirrored to the target disk.
      SCSIResultWithData result = scsi.WriteSectors(byteData,
                                                    LUN,
                                                    location,
                                                    LBA,
                                                    LBCount,
                                                    control,
                                                    bytesPerLB);
      return result;
   }

   public SCSIResultWithData EraseWithPattern(byte LUN, 
                                              ATADeviceLocation location, 
                                              long LBA, 
                                              int LBCount, 
                                              byte control, 
                                              int bytesPerLB,
                                              FillType fillType,
                                              String pattern)
      throws ATADeviceException 
   {
      // Builds a zeroed array of bytesPerLB * LBCount bytes, fills it by fillType, and writes it
      // through WriteSectors. For example, 4 blocks of 512 bytes make 2048 bytes. Any other fill
      // type throws before anything is written.
      if (fillType == null)
         throw new IllegalArgumentException("fillType");

      int size = bytesPerLB * LBCount;
      byte[] byteData = new byte[size];

      if (fillType.equals(FillType.Pattern))
         Helper.FillByteDataWithPattern(byteData,
                                        pattern,
                                        LBCount,
                                        bytesPerLB);

      else if (fillType.equals(FillType.LBANumber))
         FillByteDataWithLBANumber(byteData,
                                   LBA,
                                   LBCount,
                                   bytesPerLB);

      else
         throw new UnsupportedOperationException(fillType.toString());

      SCSIResultWithData result = WriteSectors(byteData,
                                               LUN,
                                               location,
                                               LBA,
                                               LBCount,
                                               control,
                                               bytesPerLB);

      return result;
   }

   /**
    * Registration calls are forwarded to the current device without a null check, as are the next
    * two methods.
    */
   public boolean IsRegisteredInOs()
   {
      return __CurrentDevice.IsRegisteredInOS();
   }

   public void RegisterInOs()
   {
      __CurrentDevice.RegisterIfNotAvailable();
   }

   public void UnregisterFromOs()
   {
      __CurrentDevice.UnregisterIfAvailable();
   }

   /**
    * Only the current device enters copy mode. Reads then require the target disk from
    * GetTargetDisk to be in copy mode too, or they throw UnsupportedOperationException.
    */
   public void InitializeDiskToDiskCopyMode(String unreadableSectorsPattern,
                                             boolean calculateChecksum,
                                             HashType hashType)
   {
      __CurrentDevice.InitializeDiskToDiskCopying(unreadableSectorsPattern,
                                                  calculateChecksum,
                                                  hashType);
   }

   public byte[] StopDiskToDiskCopyMode()
   {
      // Returns whatever the device hands back on leaving copy mode, forwarded unchanged.
      byte[] hashResult = __CurrentDevice.StopDiskToDiskCopying();

      return hashResult;
   }

   /**
    * Null state is rejected here; the current device itself is not checked.
    */
   public void UpdateChecksumCalculationState(byte[] checksumState)
   {
      if (checksumState == null)
         throw new IllegalArgumentException("checksumState");

      __CurrentDevice.UpdateChecksumCalculationState(checksumState);
   }

   public byte[] GetChecksumCalculationState()
   {
      byte[] result = __CurrentDevice.GetChecksumCalculationState();
      return result;
   }
   
   /**
    * Visits every device on every controller, not only the current one. Only objects whose exact
    * class is ATADisk are stopped, so subclasses are skipped, and their returned hashes are
    * discarded.
    */
   public void StopDiskToDiskCopyModeForAllDrives()
   {
      for (ATAController controller : __Controllers)
         for (ATAChannel channel : controller.Channels())
            for (ATADevice device : channel.Devices())
               if (ATADisk.class.equals(device.getClass()))
                  ((ATADisk)device).StopDiskToDiskCopying();
   }

   public SCSIWritingResultSet FlushDiskToDiskCopyModeState()
   {
      return __CurrentDevice.FlushDiskToDiskCopyModeState();
   }

   /**
    * The LBA is passed as a boxed Long without a null check; the disk decides how null is handled.
    */
   public ATAResultWithData MediaScanRead(Long LBA)
   {
      ATADisk disk = (ATADisk)__CurrentDevice;
      if (disk == null)
         throw new IllegalArgumentException("Current device is not identified");

      ATAResultWithData result = disk.MediaScanRead(LBA);

      return result;
   }

   public ATAResultWithData[] MediaScanFlushResults()
   {
      // Returns the disk's collected scan results as they stand, with no step of its own here.
      ATADisk disk = (ATADisk)__CurrentDevice;
      if (disk == null)
         throw new IllegalArgumentException("Current device is not identified");

      ATAResultWithData[] result = disk.MediaScanFlushResults();

      return result;
   }

   /**
    * Only the scan type is checked; either bound may be null and is passed on as is.
    */
   public void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType)
   {
      if (mediaScanType == null)
         throw new IllegalArgumentException("mediaScanType");

      ATADisk disk = (ATADisk)__CurrentDevice;
      if (disk == null)
         throw new IllegalArgumentException("Current device is not identified");

      disk.MediaScanStart(startLBA, endLBA, mediaScanType);
   }

   /**
    * Ends the scan on the current disk, with the same cast-then-null-check order as the other scan
    * calls.
    */
   public void MediaScanEnd()
   {
      ATADisk disk = (ATADisk)__CurrentDevice;
      if (disk == null)
         throw new IllegalArgumentException("Current device is not identified");

      disk.MediaScanEnd();
   }

}
