/*
 * Holds an unchanging run of logical blocks (a start LBA and a count) together with an access
 * time, and tests whether another run lies wholly inside it. Equality and hashing use only the
 * start and the count, so two runs read at different times still compare equal.
 */
package dalmetix;

public class BlockOfSectors
{
   private final long __LBA;
   private final int __LBCount;
   private final long __AccessTime;
   
   public BlockOfSectors(long LBA, int LBCount, long accessTime)
   {
      __LBA = LBA;
      __LBCount = LBCount;
      __AccessTime = accessTime;
   }
   
   /**
    * Containment is inclusive at both ends. Take this block at LBA 100 with count 8, covering
    * 100..107. A block at 104 with count 4 ends at 108, which is <= 108, so it is included. A
    * block at 105 with count 4 ends at 109 and is not. A null argument throws
    * IllegalArgumentException.
    */
   public boolean Includes(BlockOfSectors readBlock)
   {
      if (readBlock == null)
         throw new IllegalArgumentException("readBlock");
      
      boolean result = ((__LBA <= readBlock.LBA()) && 
                        ((readBlock.LBA() + readBlock.LBCount()) <= (__LBA + __LBCount)));

      return result;
   }

   public long LBA()
   {
      return __LBA;
   }

   public int LBCount()
   {
      return __LBCount;
   }

   public long AccessTime()
   {
      return __AccessTime;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj == null)
         return false;

      if (getClass() != obj.getClass())
         return false;
      
      final BlockOfSectors other = (BlockOfSectors) obj;
      if (__LBA != other.__LBA)
         return false;
      
      if (__LBCount != other.__LBCount)
         return false;
      
      return true;
   }

   @Override
   public int hashCode()
   {
      int hash = 7;
      // The cast folds the long LBA into an int, so high bits are lost. Equal blocks still get
      // equal hashes.
      hash = (int)(47 * hash + __LBA);
      hash = 47 * hash + __LBCount;
      return hash;
   }   
}
