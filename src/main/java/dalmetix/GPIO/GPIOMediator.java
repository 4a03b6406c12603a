/*
 * Talks to a USB GPIO board through a native library that is loaded when the class is first used.
 * It sends 16-byte feature commands and reads each reply back into the same buffer. Instance()
 * lazily builds one shared mediator whose constructor opens the device by vendor and product id; a
 * failed open leaves it uninitialized, so every bulk transfer throws. Each query builds or reuses
 * a command, waits while the client flag is set, raises the server flag, writes on endpoint 0x01,
 * reads on 0x81 and then clears the flag. Bulk calls on one instance are serialized on an
 * operation lock, and read results are unpacked from the native byte array by a shared formatter.
 */
package dalmetix.GPIO;

import atola.Common.AtolaLogger;
import atola.Common.Helper;
import atola.Communication.BinaryDataFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class GPIOMediator
{
    /**
     * Adds the working directory as a library directory before loading, so a native library file
     * placed there can be found; a failure to add it is only logged and loading is still
     * attempted.
     */
    static
    {
        String currDir = new File(".").getAbsolutePath();
        try
        {
            Helper.AddLibraryDirectory(currDir);
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError("GPIOMediator static code: " + ex.toString());
        }       
                    
        System.loadLibrary(GPIOMediator.C_LIBRARY_NAME);
    }
    
    /**
     * The constructor treats a 0 from Initialize as success, and that is its only test of a usable
     * device.
     */
    protected native int Initialize(int aVendorId, int aProductId);    
    protected native void Close();

    protected native int BulkWrite(int endPoint, byte[] data, 
            int commandLength, int timeOut);
    
    /**
     * BulkRead returns a packed array that GetResults unpacks into a length, that many data bytes,
     * then a status integer.
     */
    protected native byte[] BulkRead(int endPoint, byte[] data,
            int commandLength, int timeOut);
    
    protected static final String C_LIBRARY_NAME = "GPIO";
    protected static final int DISKSENSE_GPIO_VENDOR_ID = 0xA71A;
    protected static final int DISKSENSE_GPIO_PRODUCT_ID = 0xF320;    
    protected static final int READ_ENDPOINT_1 = 0x81; //Read endpoint
    protected static final int WRITE_ENDPOINT_1 = 0x01; //Write endpoint 
    
    /**
     * Every command starts with these two signature bytes at offsets 0 and 1.
     */
    protected static final char GPIO_FIRST_SIGN = 'G';
    protected static final char GPIO_SECOND_SIGN = 'C';
    
    protected static final byte GET_FEATURE_COMMAND = (byte)0x03;
    protected static final byte SET_FEATURE_COMMAND = (byte)0x04;    
    protected static final byte POWER_FEATURE = (byte)0x00;     
    protected static final byte POWER2_FEATURE = (byte)0x09;
    protected static final byte BUTTON_FEATURE = (byte)0x04;
    protected static final byte UNIT_READY_FEATURE = (byte)0x0e; 
    
    protected static final int DEFAULT_GPIO_TIMEOUT = 1000;
    
    public static final int GPIO_COMMON_READ_WRITE_SIZE_LIMIT = 0xC8;
    public static final int GPIO_COMMON_READ_MEASURE_SIZE_LIMIT = 0x514;
    
    protected static final int FEATURE_COMMAND_SIZE = 0x10;

    /**
     * Set once in the constructor; when false, UsbBulkWrite and UsbBulkRead throw instead of
     * calling native code.
     */
    protected boolean __IsInitialized;
    protected final BinaryDataFormatter __Formatter;

    /**
     * Volatile so that the double-checked locking in Instance() publishes a fully built object; it
     * is only assigned while __InstanceLock is held.
     */
    protected static volatile GPIOMediator __Instance;
    protected static final Object __InstanceLock = new Object();
    protected final Object __OperationLock;
    /**
     * Handshake flags: the server-side methods here spin while the client flag is set and hold the
     * server flag during their transfer. They are volatile so the busy-wait loops see changes made
     * by other threads.
     */
    private volatile boolean __IsClientOperationPerforming;
    private volatile boolean __IsServerOperationPerforming;
    
    /**
     * Per-thread command buffers that are reused across calls; each thread gets its own, so
     * concurrent queries never share a buffer that a read overwrites. They are static, so all
     * instances share them.
     */
    protected static Hashtable<Thread, byte[]> __ThreadToGetButtonStatusCommandMap = 
            new Hashtable<Thread, byte[]>();
    
    protected static Hashtable<Thread, byte[]> __ThreadToSourcePowerCommandMap = 
            new Hashtable<Thread, byte[]>();
    
    protected static Hashtable<Thread, byte[]> __ThreadToTargetPowerCommandMap = 
            new Hashtable<Thread, byte[]>();
    
    public GPIOMediator()
            throws GPIOException, IOException
    {
        // A nonzero result is not thrown; it only leaves the mediator uninitialized.
        int result = Initialize(DISKSENSE_GPIO_VENDOR_ID, DISKSENSE_GPIO_PRODUCT_ID);
        __IsInitialized = (result == 0);
        
        __Formatter = new BinaryDataFormatter();  
        __OperationLock = new Object();
        
        SetServerOperationPerforming(false);
        SetClientOperationPerforming(false);
    }

    /**
     * A newly allocated array is all zeros, so byte 2, which UpdateCommandFields never writes,
     * starts at 0.
     */
    private byte[] CreateGetFeatureCommand(byte featureId)
    {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        UpdateCommandFields(command, featureId);
        
        return command;
    }

    /**
     * Writes the GET header for featureId: signature bytes, a one-byte length at offset 3, the
     * command at 4 and the feature at 5. It then zeros offsets 6 to the end, which clears reply
     * data left there by an earlier read.
     */
    private void UpdateCommandFields(byte[] command, byte featureId)
    {
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 0x01; //One byte
        command[4] = GET_FEATURE_COMMAND;
        command[5] = featureId;
        for (int i = 6; i < command.length; i++)
        {
            command[i] = 0;
        }
    }

    /**
     * Expects jniResult laid out as a 4-byte length n, then n data bytes, then a 4-byte status. It
     * copies the data from offset 4 into bytes and returns the status; for a 16-byte read that is
     * 24 bytes, with the status at offset 20. The shared formatter is locked and reinitialized
     * afterwards so its state does not carry into the next call.
     */
    private int GetResults(byte[] jniResult, byte[] bytes)
    {
        int result;
        synchronized (__Formatter)
        {
            int arraySize = __Formatter.TakeIntegerBytes(jniResult);
            System.arraycopy(jniResult, 4, bytes, 0, arraySize);
            __Formatter.IncreaseDeserializationCursor(arraySize);

            result = __Formatter.TakeIntegerBytes(jniResult);
            __Formatter.Reinitialize();
        }
        return result;
    }

    /**
     * Returns the calling thread's cached buffer from this map, creating it on first use and
     * otherwise rewriting its header so that bytes from the last reply are cleared.
     */
    private byte[] GetFeatureCommand(byte featureId,
            Hashtable<Thread, byte[]> threadToCommandMap)
    {
        Thread currentThread = Thread.currentThread();

        byte[] result = threadToCommandMap.get(currentThread);
        if (result == null)
        {
            result = CreateGetFeatureCommand(featureId);
            threadToCommandMap.put(currentThread, result);
        }
        else
        {
            UpdateCommandFields(result, featureId);
        }

        return result;
    }

    private byte[] GetButtonStatusCommand()
    {
        return GetFeatureCommand(BUTTON_FEATURE, __ThreadToGetButtonStatusCommandMap);
    }
    
    private byte[] GetSourcePowerCommand()
    {
        return GetFeatureCommand(POWER_FEATURE, __ThreadToSourcePowerCommandMap);
    }
    
    private byte[] GetTargetPowerCommand()
    {
        return GetFeatureCommand(POWER2_FEATURE, __ThreadToTargetPowerCommandMap);
    }

    /**
     * Sends a GET for the button feature and returns the buffer, which the read has overwritten
     * with the reply; callers test bits of byte 6.
     */
    protected byte[] GetButtonStatus()
    {
        byte[] command = GetButtonStatusCommand();

        //Getting a command, server should wait, when client has finished an operation.
        while (__IsClientOperationPerforming);
        
        // The finally below clears the flag even when a transfer throws, so an exception cannot
        // leave it raised.
        SetServerOperationPerforming(true);
        try           
        {
            UsbBulkWrite(WRITE_ENDPOINT_1, command, 
                    FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
            UsbBulkRead(READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, 
                    DEFAULT_GPIO_TIMEOUT);       
        }
        finally
        {
            SetServerOperationPerforming(false);
        }
        return command;
    }

    /**
     * Returns null when construction throws; the failure is logged, and the next call tries again
     * because __Instance is still null.
     */
    public static GPIOMediator Instance()
    {
        if (__Instance == null)
        {
            synchronized (__InstanceLock)
            {
                if (__Instance == null)
                {
                    try
                    {
                        __Instance = new GPIOMediator();
                    }
                    catch (GPIOException ex)
                    {
                        AtolaLogger.WriteCritical(ex);
                    }
                    catch (IOException ex)
                    {
                        AtolaLogger.WriteCritical(ex);
                    }
                }
            }            
        }
        return __Instance;
    }
    
    /**
     * The checks and the native call all run under __OperationLock, so writes and reads from
     * different threads on this instance never interleave. The native result is returned
     * unchanged.
     */
    public int UsbBulkWrite(int endPoint, byte[] bytes, int size, int timeOut)
    {
        synchronized (__OperationLock)
        {
            if (bytes == null)
            {
                throw new IllegalArgumentException("bytes");
            }

            if (!__IsInitialized)
            {
                throw new UnsupportedOperationException("Unable to do GPIO writing. GPIO is not initialized");
            }

            return BulkWrite(endPoint, bytes, size, timeOut);      
        }
    }
    
    /**
     * The native data is copied back into bytes, so the caller's buffer holds the reply; the value
     * returned is the status integer from the packed result.
     */
    public int UsbBulkRead(int endPoint, byte[] bytes, int size, int timeOut)
    {
        synchronized(__OperationLock)
        {
            if (bytes == null)
            {
                throw new IllegalArgumentException("bytes");
            }

            if (!__IsInitialized)
            {
                throw new UnsupportedOperationException("Unable to do GPIO reading. GPIO is not initialized");
            }

            byte[] jniResult = BulkRead(endPoint, bytes, size, timeOut);   
            return GetResults(jniResult, bytes);
        }
    }

    /**
     * Builds a fresh SET command with the ready flag at byte 6 instead of using a per-thread
     * buffer; the reply read into it is discarded.
     */
    public void SetUnitReady(boolean isReady)
    {        
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 1; //One byte
        command[4] = SET_FEATURE_COMMAND;
        command[5] = UNIT_READY_FEATURE;
        command[6] = (byte)(isReady ? 1 : 0); //ready flag
        
        //Getting a command, server should wait, when client finishes an operation.
        while (__IsClientOperationPerforming);        
        
        SetServerOperationPerforming(true);
        try        
        {
            UsbBulkWrite(WRITE_ENDPOINT_1, command, 
                    FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
         
            UsbBulkRead(READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, 
                    DEFAULT_GPIO_TIMEOUT);
        }
        finally
        {
            SetServerOperationPerforming(false);            
        }                
    }
    
    /**
     * Queries the source power feature; byte 6 of the reply equal to 1 means on, and any other
     * value means off.
     */
    public boolean SourceDevicePower()
    {
        byte[] command = GetSourcePowerCommand();
        
        //Getting a command, server should wait, when client has finished an operation.
        while (__IsClientOperationPerforming);
        
        SetServerOperationPerforming(true);
        try
        {
            UsbBulkWrite(WRITE_ENDPOINT_1, command, 
                    FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
            
            UsbBulkRead(READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, 
                    DEFAULT_GPIO_TIMEOUT);
        }
        finally
        {
            SetServerOperationPerforming(false);
        }
        
        return (command[0x06] == 1);
    }
    
    /**
     * Same exchange as SourceDevicePower, but for the target power feature.
     */
    public boolean TargetDevicePower()
    {
        byte[] command = GetTargetPowerCommand();
        
        //Getting a command, server should wait, when client has finished an operation.
        while (__IsClientOperationPerforming);
        
        SetServerOperationPerforming(true);
        try
        {
            UsbBulkWrite(WRITE_ENDPOINT_1, command, 
                    FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
                
            UsbBulkRead(READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, 
                    DEFAULT_GPIO_TIMEOUT);
        }
        finally
        {
            SetServerOperationPerforming(false);
        }
        
        return (command[0x06] == 1);
    }
    
    public boolean IsClientOperationPerforming()
    {
        return __IsClientOperationPerforming;
    }
    
    /**
     * Set by the client side to make the server-side methods here wait before their next transfer.
     */
    public void SetClientOperationPerforming(boolean value)
    {
        __IsClientOperationPerforming = value;
    }
    
    public boolean IsServerOperationPerforming()
    {
        return __IsServerOperationPerforming;
    }
    
    public void SetServerOperationPerforming(boolean value)
    {
        __IsServerOperationPerforming = value;
    }
        
    /**
     * Each of these three checks performs its own device round trip. Bits of reply byte 6 are 0x01
     * power on, 0x02 power off and 0x04 cancel; for 0x05, PowerOnPressed and CancelPressed return
     * true and PowerOffPressed returns false.
     */
    public boolean PowerOnPressed()
    {
        byte[] command = GetButtonStatus();
        return ((command[0x06] & 0x01) == 0x01);
    }
    
    public boolean PowerOffPressed()
    {
        byte[] command = GetButtonStatus();
        return ((command[0x06] & 0x02) == 0x02);
    }
    
    public boolean CancelPressed()
    {
        byte[] command = GetButtonStatus();
        return ((command[0x06] & 0x04) == 0x04);
    }
    
    public void Stop()
    {
        Close();
    }
    
    public boolean IsInitialized()
    {
        return __IsInitialized;
    }
}
