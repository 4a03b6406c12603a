package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;

import atola.Common.AtolaLogger;
import atola.Common.ByteArrayList;
import atola.Common.Helper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An identified disk, driven by LBA28 PIO commands through its channel.
 */
public class ATADisk
    extends ATADevice
    implements ISCSI
{
    private static final byte READ_SECTORS = (byte) 0x20;
    private static final byte WRITE_SECTORS = (byte) 0x30;
    private static final byte READ_VERIFY_SECTORS = (byte) 0x40;

    private static final int MAX_SECTORS_PER_COMMAND = 256;
    private static final int DEFAULT_RDY_TIMEOUT = 20000; //20 sec
    private static final int CACHE_BUFFER_SIZE =
        MAX_SECTORS_PER_COMMAND * Constants.STANDARD_SECTOR_SIZE;

    private static final byte STANDARD_INQUIRY_PAGE = (byte) 0x00;
    private static final byte UNIT_SERIAL_NUMBER_PAGE = (byte) 0x80;

    /**
     * The blocks read by a disk in copy mode that the target has not written yet, with the reads'
     * results: the source and the target share it, as the target has no other way to reach the
     * source.
     */
    private static final Hashtable<BlockOfSectors, SCSIResultWithData> __SectorsToWrite =
        new Hashtable<BlockOfSectors, SCSIResultWithData>();

    /**
     * The read cache: the blocks read ahead, oldest first, each in a buffer of the pool.
     */
    private final CopyBufferManager __Cache = new CopyBufferManager(CACHE_BUFFER_SIZE);
    private final LinkedHashMap<BlockOfSectors, CopyBuffer> __CachedBlocks =
        new LinkedHashMap<BlockOfSectors, CopyBuffer>();

    private Thread __MediaScanThread;
    private volatile boolean __IsMediaScanEnding;
    private MediaScanType __MediaScanType;
    private long __MediaScanEndLBA;
    private final ArrayList<ATAResultWithData> __MediaScanResults =
        new ArrayList<ATAResultWithData>();

    public ATADisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId,
        byte[] identifyData)
    {
        super(channel, location, osDeviceId, identifyData);
    }

    /**
     * Runs an LBA28 PIO command over LBCount sectors from LBA, as commands of at most 256 sectors,
     * until one fails. byteData holds the sectors to write (ddOut). The result holds the last
     * command's ATAResult, the count of bytes moved and the data read (ddIn).
     */
    private ATAResultWithData RunSectorsCommand(byte command, DataDirection direction,
        ATADeviceLocation location, long LBA, int LBCount, byte[] byteData, int bytesPerLB,
        int rdyTimeout)
    {
        ByteArrayList bytesRead = new ByteArrayList(LBCount * bytesPerLB, false);
        int bytesProcessed = 0;
        ATAResult ataResult = ATAResult.ataOk;
        byte selection = (byte) (location.equals(ATADeviceLocation.dlMaster) ? 0xE0 : 0xF0);
        for (int done = 0; done < LBCount && ataResult.equals(ATAResult.ataOk);
             done += MAX_SECTORS_PER_COMMAND)
        {
            int count = Math.min(MAX_SECTORS_PER_COMMAND, LBCount - done);
            long first = LBA + done;

            ATARegisters regs = new ATARegisters();
            // a count of 256 is written as 0
            regs.Set(IDERegister.ir2, (byte) count);
            regs.Set(IDERegister.ir3, (byte) first);
            regs.Set(IDERegister.ir4, (byte) (first >> 8));
            regs.Set(IDERegister.ir5, (byte) (first >> 16));
            regs.Set(IDERegister.ir6, (byte) (selection | ((first >> 24) & 0x0F)));
            regs.Set(IDERegister.ir7, command);

            int transferSize = direction.equals(DataDirection.ddNone) ? 0 : count * bytesPerLB;
            byte[] data = null;
            if (direction.equals(DataDirection.ddOut))
            {
                data = new byte[transferSize];
                System.arraycopy(byteData, done * bytesPerLB, data, 0, transferSize);
            }

            ATAResultWithData result;
            synchronized (Channel())
            {
                result = Channel().ProcessATACommand(regs, data, direction, rdyTimeout,
                    transferSize);
            }
            ataResult = result.AtaResult();
            bytesProcessed += result.IntegerResult();
            if (result.Data() != null)
            {
                bytesRead.Add(result.Data());
            }
        }
        return new ATAResultWithData(ataResult, bytesProcessed, bytesRead.ToArray());
    }

    private static SCSIResultWithData ToSCSIResult(ATAResultWithData result)
    {
        SCSIResult scsiResult = result.AtaResult().equals(ATAResult.ataOk)
            ? SCSIResult.scsiOk : SCSIResult.scsiError;
        return new SCSIResultWithData(scsiResult, result.Data());
    }

    /**
     * Copies an ATA string of the identify data, which holds the first character of each word in
     * the word's high byte.
     */
    private void CopyATAString(byte[] target, int offset, int firstWord, int words)
    {
        byte[] identifyData = IdentifyData();
        for (int i = 0; i < 2 * words; i++)
        {
            target[offset + i] = identifyData[2 * firstWord + (i ^ 1)];
        }
    }

    private int IdentifyWord(int word)
    {
        byte[] identifyData = IdentifyData();
        return (identifyData[2 * word] & 0xFF) | (identifyData[2 * word + 1] & 0xFF) << 8;
    }

    /**
     * Page 0 is the standard INQUIRY data (vendor "ATA", product and revision from the model and
     * firmware words), page 0x80 the unit serial number; the data is cut to allocationLength.
     */
    public byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode,
        short allocationLength, byte control) throws ATADeviceException
    {
        byte[] data;
        if (pageCode == STANDARD_INQUIRY_PAGE)
        {
            data = new byte[36];
            data[2] = 0x05; //SPC-3
            data[3] = 0x02; //response data format
            data[4] = (byte) (data.length - 5); //additional length
            System.arraycopy("ATA     ".getBytes(), 0, data, 8, 8);
            CopyATAString(data, 16, 27, 8);
            CopyATAString(data, 32, 23, 2);
        }
        else if (pageCode == UNIT_SERIAL_NUMBER_PAGE)
        {
            data = new byte[24];
            data[1] = UNIT_SERIAL_NUMBER_PAGE;
            data[3] = 20; //page length
            CopyATAString(data, 4, 10, 10);
        }
        else
        {
            throw new ATADeviceException("Unsupported INQUIRY page code: " + pageCode);
        }

        return Arrays.copyOf(data, Math.min(data.length, allocationLength & 0xFFFF));
    }

    /**
     * READ CAPACITY (10) data: the last LBA and the block length, big-endian, from the sector
     * count in identify words 60-61.
     */
    public SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control,
        long LBA) throws ATADeviceException
    {
        long sectors = IdentifyWord(60) | (long) IdentifyWord(61) << 16;
        ByteBuffer data = ByteBuffer.allocate(8);
        data.putInt((int) (sectors - 1));
        data.putInt(Constants.STANDARD_SECTOR_SIZE);
        return new SCSIResultWithData(SCSIResult.scsiOk, data.array());
    }

    public SCSIResultWithData ReadSectors(byte LUN, ATADeviceLocation location, long LBA,
        int LBCount, byte control, int bytesPerLB) throws ATADeviceException
    {
        return ReadSectorsTimeout(LUN, location, LBA, LBCount, control, bytesPerLB,
            DEFAULT_RDY_TIMEOUT);
    }

    /**
     * scsiOk with the data, or scsiError with the bytes read before the failure. A block that the
     * cache holds is answered from it. In copy mode the result is left for the target disk.
     */
    public SCSIResultWithData ReadSectorsTimeout(byte LUN, ATADeviceLocation location, long LBA,
        int LBCount, byte control, int bytesPerLB, int timeOut) throws ATADeviceException
    {
        SCSIResultWithData result = null;
        synchronized (__CachedBlocks)
        {
            Map.Entry<BlockOfSectors, CopyBuffer> cached = FindCachedBlock(LBA, LBCount);
            if (cached != null)
            {
                int offset = (int) (LBA - cached.getKey().LBA()) * bytesPerLB;
                result = new SCSIResultWithData(SCSIResult.scsiOk, Arrays.copyOfRange(
                    cached.getValue().ByteData(), offset, offset + LBCount * bytesPerLB));
            }
        }

        if (result == null)
        {
            result = ToSCSIResult(RunSectorsCommand(READ_SECTORS, DataDirection.ddIn, location,
                LBA, LBCount, null, bytesPerLB, timeOut));
        }

        if (IsInDiskToDiskCopyMode())
        {
            __SectorsToWrite.put(new BlockOfSectors(LBA, LBCount, new Date().getTime()), result);
        }
        return result;
    }

    public SCSIResultWithData VerifySectors(byte LUN, ATADeviceLocation location, long LBA,
        int LBCount, byte control) throws ATADeviceException
    {
        return ToSCSIResult(RunSectorsCommand(READ_VERIFY_SECTORS, DataDirection.ddNone,
            location, LBA, LBCount, null, Constants.STANDARD_SECTOR_SIZE, DEFAULT_RDY_TIMEOUT));
    }

    /**
     * In copy mode, a block that a read left for this disk is written in place of byteData: the
     * data read, or the unreadable-sectors pattern over the whole block when the read failed.
     * The write drops the cached blocks it overlaps.
     */
    public SCSIResultWithData WriteSectors(byte[] byteData, byte LUN,
        ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB)
        throws ATADeviceException
    {
        boolean isCopying = IsInDiskToDiskCopyMode();
        SCSIResultWithData read = isCopying
            ? __SectorsToWrite.remove(new BlockOfSectors(LBA, LBCount, 0)) : null;
        if (read != null && read.SCSIResult().equals(SCSIResult.scsiOk))
        {
            byteData = read.Data();
        }
        else if (read != null)
        {
            byteData = new byte[LBCount * bytesPerLB];
            Helper.FillByteDataWithPattern(byteData, __UnreadableSectorsPattern, LBCount,
                bytesPerLB);
        }

        DropCachedBlocks(LBA, LBCount);
        SCSIResultWithData result = ToSCSIResult(RunSectorsCommand(WRITE_SECTORS,
            DataDirection.ddOut, location, LBA, LBCount, byteData, bytesPerLB,
            DEFAULT_RDY_TIMEOUT));
        if (isCopying)
        {
            RecordCopyModeWrite(new BlockOfSectors(LBA, LBCount, new Date().getTime()), byteData,
                LBCount * bytesPerLB, result.SCSIResult());
        }
        return result;
    }

    /**
     * Leaving copy mode drops the blocks still waiting for the target.
     */
    @Override
    public byte[] StopDiskToDiskCopying()
    {
        __SectorsToWrite.clear();
        return super.StopDiskToDiskCopying();
    }

    public boolean IsChecksumBeingCalculated()
    {
        return __Digest != null;
    }

    public void RemoveBlockFromSectorsToWrite(long LBA, int LBCount)
    {
        __SectorsToWrite.remove(new BlockOfSectors(LBA, LBCount, 0));
    }

    private Map.Entry<BlockOfSectors, CopyBuffer> FindCachedBlock(long LBA, int LBCount)
    {
        BlockOfSectors block = new BlockOfSectors(LBA, LBCount, 0);
        for (Map.Entry<BlockOfSectors, CopyBuffer> cached : __CachedBlocks.entrySet())
        {
            if (cached.getKey().Includes(block))
            {
                return cached;
            }
        }
        return null;
    }

    private void DropCachedBlocks(long LBA, int LBCount)
    {
        synchronized (__CachedBlocks)
        {
            Iterator<Map.Entry<BlockOfSectors, CopyBuffer>> iterator =
                __CachedBlocks.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<BlockOfSectors, CopyBuffer> cached = iterator.next();
                BlockOfSectors block = cached.getKey();
                if (block.LBA() < LBA + LBCount && LBA < block.LBA() + block.LBCount())
                {
                    __Cache.Free(cached.getValue());
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Reads the block ahead into the cache and answers whether it is there now. When every buffer
     * holds a block, the oldest is freed first; a failed read, or a block larger than a buffer, is
     * not kept.
     */
    public boolean PlanReadingInCache(byte LUN, ATADeviceLocation location, long LBA,
        int LBCount, byte control, int bytesPerLB)
    {
        int size = LBCount * bytesPerLB;
        synchronized (__CachedBlocks)
        {
            if (FindCachedBlock(LBA, LBCount) != null)
            {
                return true;
            }
        }

        if (size > CACHE_BUFFER_SIZE)
        {
            return false;
        }

        SCSIResultWithData result = ToSCSIResult(RunSectorsCommand(READ_SECTORS,
            DataDirection.ddIn, location, LBA, LBCount, null, bytesPerLB, DEFAULT_RDY_TIMEOUT));
        if (!result.SCSIResult().equals(SCSIResult.scsiOk))
        {
            return false;
        }

        synchronized (__CachedBlocks)
        {
            if (__CachedBlocks.size() == CopyBufferManager.BUFFER_COUNT)
            {
                BlockOfSectors oldest = __CachedBlocks.keySet().iterator().next();
                __Cache.Free(__CachedBlocks.remove(oldest));
            }

            CopyBuffer buffer = __Cache.Allocate();
            buffer.Fill(result, result.Data(), size);
            __CachedBlocks.put(new BlockOfSectors(LBA, LBCount, new Date().getTime()), buffer);
        }
        return true;
    }

    /**
     * Scans from startLBA up to endLBA (exclusive) in the background, block by block with
     * MediaScanRead, until the end, MediaScanEnd, Stop or an abort.
     */
    public void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType)
    {
        MediaScanEnd();
        __MediaScanType = mediaScanType;
        __MediaScanEndLBA = endLBA;
        __IsMediaScanEnding = false;
        __MediaScanThread = new Thread(() ->
        {
            for (long LBA = startLBA; LBA < endLBA && !__IsMediaScanEnding && !IsAborted();
                 LBA += MAX_SECTORS_PER_COMMAND)
            {
                MediaScanRead(LBA);
            }
        });
        __MediaScanThread.start();
    }

    /**
     * Reads (mstRead) or verifies (mstVerify) the block of at most 256 sectors at LBA, up to the
     * running scan's end. The result, also kept for MediaScanFlushResults, holds the command's
     * ATAResult and the time it took in microseconds.
     */
    public ATAResultWithData MediaScanRead(Long LBA)
    {
        int LBCount = (int) Math.min(MAX_SECTORS_PER_COMMAND, __MediaScanEndLBA - LBA);
        boolean isRead = __MediaScanType.equals(MediaScanType.mstRead);
        ATAResultWithData result;
        synchronized (Channel())
        {
            long start = System.nanoTime();
            ATAResult ataResult = RunSectorsCommand(isRead ? READ_SECTORS : READ_VERIFY_SECTORS,
                isRead ? DataDirection.ddIn : DataDirection.ddNone, Location(), LBA, LBCount,
                null, Constants.STANDARD_SECTOR_SIZE, DEFAULT_RDY_TIMEOUT).AtaResult();
            result = new ATAResultWithData(ataResult, (int) ((System.nanoTime() - start) / 1000));
        }

        synchronized (__MediaScanResults)
        {
            __MediaScanResults.add(result);
        }
        return result;
    }

    /**
     * Returns the results made since the last flush, in order, and forgets them.
     */
    public ATAResultWithData[] MediaScanFlushResults()
    {
        synchronized (__MediaScanResults)
        {
            ATAResultWithData[] result =
                __MediaScanResults.toArray(new ATAResultWithData[0]);
            __MediaScanResults.clear();
            return result;
        }
    }

    /**
     * Stops the background scan and waits for it.
     */
    public void MediaScanEnd()
    {
        __IsMediaScanEnding = true;
        if (__MediaScanThread == null)
        {
            return;
        }

        try
        {
            __MediaScanThread.join();
        }
        catch (InterruptedException ex)
        {
            AtolaLogger.WriteWarning("ATADisk.MediaScanEnd: " + ex.toString());
        }
        __MediaScanThread = null;
    }

    @Override
    public void Stop()
    {
        MediaScanEnd();
    }
}
