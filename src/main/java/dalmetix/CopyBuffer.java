/*
 * Reusable transfer buffer that pairs a heap byte array with a direct ByteBuffer of the same
 * capacity, plus a state and the SCSI result of the last fill. A producer fills it in one of two
 * ways: it copies bytes into the array, or it flags that the payload already sits in the
 * ByteBuffer. IsByteBuffer tells the consumer which storage to read. Free puts it back in the Free
 * state so a pool can hand it out again.
 */
package dalmetix;

import java.nio.ByteBuffer;

public class CopyBuffer
{
   private final byte[] __ByteData;
   private final ByteBuffer __ByteBuffer;
   private CopyBufferState __State;
   private SCSIResultWithData __SCSIResultWithData;
   private int __DataSize;
   private boolean __IsByteBuffer;

   /**
    * Both storages are allocated once, here, with the same capacity. A size of zero or less is
    * rejected. DataSize starts at 0 until the first fill.
    */
   public CopyBuffer(int copyBufferSize)
   {
      if (copyBufferSize <= 0)
         throw new IllegalArgumentException("copyBufferSize <= 0");

      __State = CopyBufferState.Free;
      __ByteData = new byte[copyBufferSize];
      __ByteBuffer = ByteBuffer.allocateDirect(copyBufferSize);
      __SCSIResultWithData = null;
      __IsByteBuffer = false;
   }

   public byte[] ByteData()
   {
      return __ByteData;
   }

   public ByteBuffer ByteBuffer()
   {
      return __ByteBuffer;
   }

   public boolean IsByteBuffer()
   {
      return __IsByteBuffer;
   }

   public int DataSize()
   {
      return __DataSize;
   }

   public CopyBufferState State()
   {
      return __State;
   }

   public SCSIResultWithData SCSIResultWithData()
   {
      return __SCSIResultWithData;
   }

   public void SetState(CopyBufferState state)
   {
      if (state == null)
         throw new IllegalArgumentException("state");

      __State = state;
   }

   public void Fill(SCSIResultWithData resultWithData, byte[] byteData, int dataSize)
   {
      if (resultWithData == null)
         throw new IllegalArgumentException("resultWithData");

      if (byteData == null)
         throw new IllegalArgumentException("byteData");

      // Copies dataSize bytes from the start of byteData. arraycopy throws if dataSize is negative
      // or larger than either array.
      System.arraycopy(byteData, 0, __ByteData, 0, dataSize);
      __IsByteBuffer = false;
      Fill(resultWithData, dataSize);
   }
   
   public void FillByteBuffer(SCSIResultWithData resultWithData, int dataSize)
   {
      if (resultWithData == null)
         throw new IllegalArgumentException("resultWithData");

      // No bytes are copied. The flag alone records that the payload was written into the direct
      // ByteBuffer by the caller.
      __IsByteBuffer = true;
      Fill(resultWithData, dataSize);
   }

   /**
    * This public overload stores only the result and the size. It checks nothing and leaves the
    * IsByteBuffer flag as the last fill set it.
    */
   public void Fill(SCSIResultWithData resultWithData, int dataSize)
   {
      __SCSIResultWithData = resultWithData;
      __DataSize = dataSize;
   }

   /**
    * Clears the stored result but keeps the data size, the flag and the buffer contents. The next
    * fill overwrites them.
    */
   public void Free()
   {
      __State = CopyBufferState.Free;
      __SCSIResultWithData = null;
   }

   public boolean IsFree()
   {
      return CopyBufferState.Free.equals(__State);
   }
}
