package dalmetix;

import dalmetix.Enums.SCSIResult;

import java.util.ArrayList;

/**
 * The blocks written in disk-to-disk copy mode, each with the result of its write.
 */
public class SCSIWritingResultSet
{
    private final ArrayList<BlockOfSectors> __Blocks = new ArrayList<BlockOfSectors>();
    private final ArrayList<SCSIResult> __Results = new ArrayList<SCSIResult>();

    public void Add(BlockOfSectors block, SCSIResult result)
    {
        __Blocks.add(block);
        __Results.add(result);
    }

    public ArrayList<BlockOfSectors> Blocks()
    {
        return __Blocks;
    }

    public ArrayList<SCSIResult> Results()
    {
        return __Results;
    }
}
