/*
 * Fixed pool of four equally sized copy buffers shared between threads. Allocate blocks, polling
 * every 2 ms, until some buffer is Free, then marks it Allocated. The search and the mark run
 * under a lock on the buffer array, and Free and FreeAll take the same lock to return buffers.
 */
package dalmetix;

import atola.Common.AtolaLogger;

public class CopyBufferManager
{
   final static int BUFFER_COUNT = 4;

   private final CopyBuffer[] __Buffers;

   public CopyBufferManager(int copyBufferSize)
   {
      __Buffers = new CopyBuffer[BUFFER_COUNT];
      for (int i = 0; i < __Buffers.length; i++)
         __Buffers[i] = new CopyBuffer(copyBufferSize);
   }

   /**
    * The search and the state change share one synchronized block, so two threads cannot claim the
    * same free buffer. The sleep stays outside the lock so that Free can run in the meantime. The
    * search always looks for Free buffers, and the parameter sets only the new state. If no buffer
    * is ever freed, this loop never returns.
    */
   private CopyBuffer Allocate(CopyBufferState state)
   {
      CopyBuffer result = null;
      while (result == null)
      {
         synchronized (__Buffers) {
            result = SearchBuffer(CopyBufferState.Free);
            if (result != null)
               result.SetState(state);
         }

         if (result == null)
            SleepABit();
      }
      return result;
   }

   private CopyBuffer SearchBuffer(CopyBufferState state)
   {
      for (CopyBuffer copyBuffer : __Buffers)
         if (copyBuffer.State().equals(state))
            return copyBuffer;

      return null;
   }

   private void SleepABit()
   {
      try {
         Thread.sleep(2);
      }
      catch (InterruptedException ex) {
         // The interruption is only logged, and the caller's loop goes on polling.
         AtolaLogger.WriteError(ex);
      }
   }
      
   public CopyBuffer Allocate()
   {
      CopyBuffer result = Allocate(CopyBufferState.Allocated);

      return result;
   }

   public void Free(CopyBuffer buffer)
   {
      if (buffer == null)
         throw new IllegalArgumentException("buffer");

      synchronized (__Buffers) {
         // Only a buffer belonging to this pool is freed, and any other is ignored. CopyBuffer
         // does not override equals, so the match is by identity.
         for (CopyBuffer copyBuffer : __Buffers)
            if (copyBuffer.equals(buffer))
            {
               buffer.Free();
               return;
            }
      }
   }

   public void FreeAll()
   {
      synchronized (__Buffers) {
         for (CopyBuffer copyBuffer : __Buffers)
            copyBuffer.Free();
      }
   }
}
