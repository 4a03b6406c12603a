/*
 * Drives one ATA channel through native port I/O from the "Ports" library: each register maps to
 * basePort plus its ordinal, and irAlt maps to altPort. ProcessATACommand is the central path. It
 * selects the device through ir6 and checks status. It then writes the masked registers with ir7
 * last and moves data one sector at a time as 16-bit words, waiting for ready and checking error
 * and data-request status after each sector. IdentifyDevice, ReadStatus and the reset methods
 * build on these primitives. Every status read goes through ReadStatusImmediate, which merges the
 * one-shot emulation masks and updates the cached values that GetStatusForMonitor returns.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.PortCommutation;

import atola.Common.AtolaLogger;
import atola.Common.ByteArrayList;
import atola.Common.Helper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class HDDChannel
    extends ATAChannel
{
    /**
     * Number of consecutive ports requested from basePort, one for each register that WriteB and
     * ReadB reach as basePort + ordinal.
     */
    private static final int QUANTITY_OF_REGISTERS = 8;
    
    private static final String C_LIBRARY_NAME = "Ports";

    private static final byte MASTER_SELECTION_CODE = (byte)0xA0;
    private static final byte SLAVE_SELECTION_CODE = (byte)0xB0;
    /**
     * ORed into the ir6 value by IdentifyDevice and masked off again by
     * GetLocationBySelectionCode, so it does not affect which device is decoded.
     */
    private static final byte LBA_MODE_CODE = (byte)0x40;
    
    private static final int IDENTIFY_DEVICE_TIMEOUT = 20000; //20 sec
    
    /**
     * Cached status in GetStatusForMonitor counts as fresh for this many milliseconds since the
     * last ReadStatusImmediate.
     */
    private static final int STATUS_MONITOR_REREAD_INTERVAL = 30; //30 ms
    
    static
    {
        // The absolute current directory is passed to Helper.AddLibraryDirectory before loading.
        // If that call fails, the error is only logged and loading is still attempted.
        // System.loadLibrary throws UnsatisfiedLinkError when the library cannot be found.
        String currDir = new File(".").getAbsolutePath();
        try
        {
            Helper.AddLibraryDirectory(currDir);
        }
        catch (IOException e)
        {
            AtolaLogger.WriteError("IDEChannel static code: " + e.toString());
        }
        System.loadLibrary(C_LIBRARY_NAME);
    }
    
    private int __BasePort;
    private int __AltPort;
    
    /**
     * The next four fields are set only by ReadStatusImmediate and read by GetStatusForMonitor.
     * __LastError accumulates error bits with OR until the monitor resets it to __LastRealError,
     * the most recent single read. This keeps a briefly set error bit visible to the monitor at
     * least once.
     */
    private byte __LastStatus;
    private byte __LastError;
    private byte __LastRealError;
    private long __LastMonitorStatusUpdateTime;
    
    public HDDChannel(ATAController controller, int basePort, int altPort, PortCommutation port)
    {
        super(controller);
        __BasePort = basePort;
        __AltPort = altPort;
        __Port = port;
        // The return values of both permission requests are not checked. Eight ports are requested
        // from basePort and one at altPort.
        AskPermissions(basePort, QUANTITY_OF_REGISTERS);
        AskPermissions(altPort, 1);
    }
    
    //запрашивает доступ к quantity портам, начиная с startPort
    private native int AskPermissions(int startPort, int quantity);
    private native byte ReadRegister(int port);
    private native short ReadWordRegister(int port);
    private native void WriteRegister(byte val, int port);
    private native void WriteWordRegister(short val, int port);
    
    private byte GetDeviceSelectionCode(ATADeviceLocation location)
    {
        if (location.equals(ATADeviceLocation.dlMaster))
        {
            return MASTER_SELECTION_CODE;
        }
        else
        {
            return SLAVE_SELECTION_CODE;
        }
    }
    
    //LBA bit and head number are masked off before comparing
    public ATADeviceLocation GetLocationBySelectionCode(byte regValue6)
    {
        // Both operands are bytes promoted to int with sign extension, so the comparison still
        // matches. For example, 0xF5 (slave, LBA, head 5) becomes 0xFFFFFFF5 & 0xFFFFFFB0 =
        // 0xFFFFFFB0, which equals the sign-extended 0xB0. An 0xE0 value yields 0xA0. Any pattern
        // other than the slave one is treated as master.
        if ((regValue6 & ~0x4f) == SLAVE_SELECTION_CODE)
        {
            return ATADeviceLocation.dlSlave;
        }
        else
        {
            return ATADeviceLocation.dlMaster;
        }
    }
    
    private void ClearErrorEmulation()
    {
        super.__ErrorEmulationMask = 0;
    }
    
    private void ClearStatusEmulation()
    {
        super.__StatusEmulationMask = 0;
    }
    
    private ATAResult RunAfterCommandChecks(
        ATADeviceLocation location, int rdyTimeout, boolean dataRequestCheckNeeded)
    {
        ATAResult ataResult = ATAResult.ataOk;
        // Waits up to rdyTimeout, then checks error and optionally DRQ. ProcessATACommand calls
        // this once after issuing the command and again after each sector.
        ATAResult waitResult = WaitRDY(location, rdyTimeout);
        // A RDY timeout or a user abort is returned before the status is read. A set ERR bit takes
        // precedence over the DRQ check.
        if (!waitResult.equals(ATAResult.ataOk))
        {
            return waitResult;
        }

        ATAStatus afterCommandStatus = ReadStatusImmediate(location);
        if (afterCommandStatus.error)
        {
            ataResult = ATAResult.ataERR;
        }
        else
        {
            if (dataRequestCheckNeeded)
            {
                if (!afterCommandStatus.dreq)
                {
                    ataResult = ATAResult.ataERR;
                }
            }
        }
        
        return ataResult;
    }

    //возвращает true, если значение соответствующего бита в маске установлено
    private boolean BitIsOn(short regMask, IDERegister register)
    {
        // The register's ordinal is the bit index in the mask. For example, ir6 with ordinal 6 is
        // tested as (mask >> 6) & 1.
        return ((regMask >> register.ordinal()) & 1) == 1;
    }
    
    //если соответствующий бит выставлен в маске, то будем писать значение соответствующего регистра в порт
    private void WriteByteIfNecessary(short regMask, ATARegisters regs, IDERegister register)
    {
        if (BitIsOn(regMask, register))
        {
            WriteB(register, regs.Get(register));
        }
    }
    
    public int BasePort()
    {
        return __BasePort;
    }
    
    public int AltPort()
    {
        return __AltPort;
    }
    
    @Override
    public void SetMasterDevice(ATADevice device)
    {
        if (device == null)
        {
            throw new IllegalArgumentException("device");
        }
        
        super.SetMasterDevice(device);
    }
    
    @Override
    public void SetSlaveDevice(ATADevice device)
    {
        if (device == null)
        {
            throw new IllegalArgumentException("device");
        }
        
        super.SetSlaveDevice(device);
    }
    
    //порт определяется типом регистра
    public void WriteB(IDERegister reg, byte value)
    {
        // Whenever the command register is written, 0x02 (nIEN) goes to altPort first, so
        // interrupts are disabled before the command starts.
        if (reg.equals(IDERegister.ir7))
        {
            //device control register: nIEN before the command
            WriteRegister((byte) 2, __AltPort);
        }
        if (!reg.equals(IDERegister.irAlt))
        {
            // Port offset equals the register ordinal. With basePort 0x1F0, ir6 goes to 0x1F6.
            WriteRegister(value, __BasePort + reg.ordinal());
        }
        else
        {
            WriteRegister(value, __AltPort);
        }      
    }

    public void WriteW(IDERegister reg, short value)
    {
        if (!reg.equals(IDERegister.irAlt))
        { 
            WriteWordRegister(value, __BasePort + reg.ordinal());
        }
        else
        {
            WriteWordRegister(value, __AltPort);
        }
    }

    public byte ReadB(IDERegister reg)
    {
        byte result;
        if (!reg.equals(IDERegister.irAlt))
        {
            result = ReadRegister(__BasePort + reg.ordinal());
        }
        else
        {
            result = ReadRegister(__AltPort);
        }
        
        return result;
    }
    
    public short ReadW(IDERegister reg, ATADeviceLocation location)
    {
        short result;
        if (!reg.equals(IDERegister.irAlt))
        {
            result = ReadWordRegister(__BasePort + reg.ordinal());
        }
        else
        {
            result = ReadWordRegister(__AltPort);
        }
        
        return result;
    }
    
    public ATAIdentifyStatusWithData IdentifyDevice(
        ATADeviceLocation location,
        int timeout)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        
        // Zero or a negative timeout falls back to 20 s.
        if (timeout <= 0)
        {
            timeout = IDENTIFY_DEVICE_TIMEOUT;
        }
        
        // The result stays idsDiskDetected for ataOk and for any result other than the three
        // mapped below. The returned data is passed through whatever the outcome.
        ATAIdentifyStatus status = ATAIdentifyStatus.idsDiskDetected;
        
        ATARegisters regs = new ATARegisters();
        byte r6value = (byte) (GetDeviceSelectionCode(location) | LBA_MODE_CODE);
        regs.Set(IDERegister.ir6, r6value);
        //IDENTIFY DEVICE
        regs.Set(IDERegister.ir7, (byte) 0xEC);
        
        // A one-sector read: the DRQ check applies before the sector and is skipped after it.
        ATAResultWithData ataCommandResult =
                ProcessATACommand(
                    regs,
                    null,
                    DataDirection.ddIn,
                    timeout,
                    Constants.STANDARD_SECTOR_SIZE);
        
        if (ataCommandResult.AtaResult().equals(ATAResult.ataERR))
        {
            status = ATAIdentifyStatus.idsNotDetected;
        }
        else
        {
            if (ataCommandResult.AtaResult().equals(ATAResult.ataRDYTimeout)
                || ataCommandResult.AtaResult().equals(ATAResult.ataUserAborted))
            {
                status = ATAIdentifyStatus.idsTimeoutOrAbort;
            }
        }
        
        ATAIdentifyStatusWithData result = new ATAIdentifyStatusWithData(status, ataCommandResult.Data());
        return result;
    }
    
    //ожидание готовности, при таймауте - сброс
    public ATAStatus ReadStatus(ATADeviceLocation location)
    {
        // After a timeout the channel is reset and waited on once more. The second wait's result
        // is not examined, and status is read either way.
        if (WaitRDY(location, IDENTIFY_DEVICE_TIMEOUT) == ATAResult.ataRDYTimeout)
        {
            Reset();
            WaitRDY(location, IDENTIFY_DEVICE_TIMEOUT);
        }
        
        ATAStatus result = ReadStatusImmediate(location);
        return result;
    }
    
    //тоже самое, что и ReadStatus, только упрощено (без ожидания готовности)
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        //читаем регистр Status, добавляем биты из Status Emulation,
        //после этого эмуляция статуса чистится
        byte statusByte = ReadB(IDERegister.ir7);
        // Emulated bits are ORed into one read and then cleared, so each emulated bit shows up in
        // exactly one status read. Any later ReadStatusImmediate caller, including the pre-command
        // check in ProcessATACommand and the monitor, sees only the real register.
        statusByte |= __StatusEmulationMask;
        ClearStatusEmulation();
        
        //читаем регистр Error, добавляем биты из Error Emulation,
        //после этого эмуляция ошибки чистится
        byte errorByte = ReadB(IDERegister.ir1);
        errorByte |= __ErrorEmulationMask;
        ClearErrorEmulation();
        
        this.__LastStatus = statusByte;
        this.__LastError |= errorByte;
        this.__LastRealError = errorByte;

        //время последнего обновления статуса
        this.__LastMonitorStatusUpdateTime = new Date().getTime();
        
        ATAStatus result = new ATAStatus(statusByte, errorByte);
        return result;
    }
    
    //если direction == DataDirection.ddOut или ddIn, то
    //transferSize > 0, data может быть null (для in), data != null, data.length >= transferSize (для out)
    public ATAResultWithData ProcessATACommand(
            ATARegisters regs,
            byte[] data,
            DataDirection direction,
            int rdyTimeout,
            int transferSize)
    {
        // data is only read for ddOut and ignored for ddIn. Reads are collected into a new buffer
        // that is returned in the result.
        if (regs == null)
        {
            throw new IllegalArgumentException("regs");
        }
        
        if (direction == null)
        {
            throw new IllegalArgumentException("direction");
        }
        
        if (direction.equals(DataDirection.ddOut) && data == null)
        {
            throw new IllegalArgumentException(
                    "direction.equals(DataDirection.ddOut) && data == null");
        }
        
        if (data != null && data.length < transferSize)
        {
            throw new IllegalArgumentException("data.length < transferSize");
        }
        
        short regMask = regs.GetRegMask();
        // ir6 is written first and read back, so the device actually selected decides the location
        // used for every later status check.
        WriteByteIfNecessary(regMask, regs, IDERegister.ir6);
        
        //now we can read device selection code
        byte regValue6 = ReadB(IDERegister.ir6);
        ATADeviceLocation location = GetLocationBySelectionCode(regValue6);
        
        ATAStatus beforeCommandStatus = ReadStatusImmediate(location);
        
        //проверка готовности - без ожидания
        if (beforeCommandStatus.busy
            || !beforeCommandStatus.ready
            || !beforeCommandStatus.drsc)
        {
            return new ATAResultWithData(ATAResult.ataERR,0);
        }
        
        //запись из регистров в порты, записываем только нужное
        WriteByteIfNecessary(regMask, regs, IDERegister.irAlt);
        WriteByteIfNecessary(regMask, regs, IDERegister.ir1);
        WriteByteIfNecessary(regMask, regs, IDERegister.ir2);
        WriteByteIfNecessary(regMask, regs, IDERegister.ir3);
        WriteByteIfNecessary(regMask, regs, IDERegister.ir4);
        WriteByteIfNecessary(regMask, regs, IDERegister.ir5);
        
        //command register last: starts execution
        WriteByteIfNecessary(regMask, regs, IDERegister.ir7);
        
        //checking read after executed command
        ATAStatus afterCommandStatus = ReadStatusImmediate(location);

        if (!afterCommandStatus.IsValid())
        {
            return new ATAResultWithData(ATAResult.ataERR,0);
        }
        
        // Read sectors are appended here and turned into the returned array only for ddIn.
        ByteArrayList bytesReadList = new ByteArrayList(transferSize, false);
        
        int bytesProcessed = 0;
        // bytesProcessed is 0 here, so DRQ is required exactly when transferSize is nonzero. For
        // ddNone with transferSize 0, only ready and error matter.
        ATAResult ataResult = RunAfterCommandChecks(
            location, rdyTimeout, (bytesProcessed != transferSize));
        if (!ataResult.equals(ATAResult.ataOk))
        {
            return new ATAResultWithData(ataResult,0);
        }
        
        if (direction.equals(DataDirection.ddNone))
        {
            return new ATAResultWithData(ATAResult.ataOk,0);
        }
        
        int sectorSize = Constants.STANDARD_SECTOR_SIZE;
        byte[] partOfData = new byte[sectorSize];
        
        while (bytesProcessed < transferSize)
        {
            int bytesJustTransferred = 0;
            int bytesToTransfer = transferSize - bytesProcessed;
            
            // Chunk size is the smaller of the remaining bytes and one sector. For example, a
            // transfer of two sectors makes two passes of one full sector each.
            int bytesToTransferNow = (sectorSize > bytesToTransfer)
                ? bytesToTransfer : sectorSize;
            
            //use Direct Mode
            if (direction.equals(DataDirection.ddOut))
            {
                System.arraycopy(data, bytesProcessed, partOfData, 0, bytesToTransferNow);
                bytesJustTransferred = WriteSectorDirect(partOfData);
            }
            else
            {
                if (direction.equals(DataDirection.ddIn))
                {
                    ATAResultWithData readResult = ReadSectorDirect();
                    bytesJustTransferred = readResult.IntegerResult();
                    bytesReadList.Add(readResult.Data());
                }
                else
                {
                    throw new UnsupportedOperationException(direction.toString()); 
                }
            }
            
            bytesProcessed += bytesJustTransferred;
            
            // After the last chunk, bytesProcessed equals transferSize, so DRQ is no longer
            // required. Between chunks DRQ must be set, or the loop stops with ataERR.
            ataResult = RunAfterCommandChecks(location, rdyTimeout,
                (bytesProcessed != transferSize));

            if (!ataResult.equals(ATAResult.ataOk))
            {
                break;
            }
        }
        
        ATAResultWithData result = null;
        if (direction.equals(DataDirection.ddIn))
        {
            // On an early break, the byte count and the data read so far are still returned
            // together with the failing result.
            result = new ATAResultWithData(ataResult, bytesProcessed, bytesReadList.ToArray());
        }
        else
        {
            result = new ATAResultWithData(ataResult, bytesProcessed);
        }
        
        return result;
    }

    //возвращает ATAStatus(__LastStatus, __LastError) и затем выставляет __LastError = __LastRealError
    public ATAStatus GetStatusForMonitor(ATADeviceLocation location)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        
        //time from 1970
        long currentTime = new Date().getTime();
        // Example: last read at time t. A call at t+20 ms returns cached values, while a call at
        // t+31 ms re-reads the registers, which also consumes any pending emulation masks.
        if ((currentTime - __LastMonitorStatusUpdateTime) > STATUS_MONITOR_REREAD_INTERVAL)
        {
            ReadStatusImmediate(location);
        }
        
        ATAStatus result = new ATAStatus(__LastStatus, __LastError);
        //сброс
        __LastError = __LastRealError;
        
        return result;
    }
    
    public void Reset()
    {
        // Writes 0x04 to the alternate port, holds it for 400 ms, clears it and waits 600 ms, then
        // leaves nIEN (0x02) set. An interrupted sleep is logged, and the sequence continues
        // without the full delay.
        WriteB(IDERegister.irAlt,(byte)0x04);
        try
        {
            Thread.sleep(400L);
        }
        catch (InterruptedException e)
        {
            AtolaLogger.WriteWarning("IDEChannel.Reset (sleep 400): " + e.toString());
        }
        
        WriteB(IDERegister.irAlt,(byte)0x00);
        
        try
        {
            Thread.sleep(600L);
        }
        catch (InterruptedException e)
        {
            AtolaLogger.WriteWarning("IDEChannel.Reset (sleep 600): " + e.toString());
        }
        this.WriteB(IDERegister.irAlt, (byte)0x02);
    }
    
    public void Reset(ATADeviceLocation location)
    {
        Reset();
        byte deviceSelectionCode = GetDeviceSelectionCode(location);
        // Re-selects the device after the reset sequence, so the next ir6 read-back reports the
        // requested location.
        WriteB(IDERegister.ir6, deviceSelectionCode);
    }

    public void InitChannel(ATADeviceLocation location)
    {
        // Selects the device and sets nIEN without resetting the channel.
        byte deviceSelectionCode = GetDeviceSelectionCode(location);
        WriteB(IDERegister.ir6, deviceSelectionCode);
        WriteB(IDERegister.irAlt, (byte)0x02);
    }

    public ATAResultWithData ReadSectorDirect()
    {
        byte[] byteData = new byte[Constants.STANDARD_SECTOR_SIZE];
        for (int i = 0; i < Constants.STANDARD_SECTOR_SIZE; i += 2)
        {
            short twoBytes = ReadW(IDERegister.ir0, ATADeviceLocation.dlMaster);
            byteData[i] = (byte) (0xFF & twoBytes);
            // Shift binds tighter than &, so each word is unpacked low byte first. For example,
            // 0x1234 becomes 0x34 followed by 0x12.
            byteData[i + 1] = (byte) (0xFF & twoBytes >> 8);
        }
        ATAResultWithData result =
            new ATAResultWithData(Constants.STANDARD_SECTOR_SIZE, byteData);
        return result;
    }

    public int WriteSectorDirect(byte[] data)
    {
        int sectorSize = Constants.STANDARD_SECTOR_SIZE;
        // Always sends a full sector from data and reports the sector size as transferred, so data
        // must hold at least one sector. Each byte pair is packed into one word by
        // Helper.ConvertToShort.
        for (int i = 0; i <sectorSize; i+=2)
        {
            byte[] twoBytes = new byte[2];
            twoBytes[0] = data[i];
            twoBytes[1] = data[i+1];
            short value = Helper.ConvertToShort(twoBytes);
            WriteW(IDERegister.ir0,value);
        }
        return sectorSize;
    }    
}
