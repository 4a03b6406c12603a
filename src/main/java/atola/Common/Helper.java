package atola.Common;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;

public final class Helper
{
    /**
     * Adds dir to the class loader's native library search path (its usr_paths field). A JVM
     * that hides that field throws IOException, and libraries load from java.library.path alone.
     */
    public static void AddLibraryDirectory(String dir)
        throws IOException
    {
        try
        {
            Field field = ClassLoader.class.getDeclaredField("usr_paths");
            field.setAccessible(true);
            String[] paths = (String[]) field.get(null);
            if (Arrays.asList(paths).contains(dir))
            {
                return;
            }

            String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
            newPaths[paths.length] = dir;
            field.set(null, newPaths);
        }
        catch (ReflectiveOperationException | RuntimeException ex)
        {
            throw new IOException("Unable to add " + dir + " to the library path: " + ex, ex);
        }
    }

    /**
     * Returns the command's standard output as it is, or "" when it cannot run.
     */
    public static String RunShellCommand(String command)
    {
        try
        {
            Process process = Runtime.getRuntime().exec(command);
            try (InputStream output = process.getInputStream())
            {
                String result = new String(output.readAllBytes());
                process.waitFor();
                return result;
            }
        }
        catch (IOException | InterruptedException ex)
        {
            AtolaLogger.WriteError("Helper.RunShellCommand: " + ex.toString());
            return "";
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] ConvertToArray(ArrayList<T> list, Class<T> type)
    {
        T[] result = (T[]) Array.newInstance(type, list.size());
        return list.toArray(result);
    }

    /**
     * Low byte first: {0x41, 0x42} gives 0x4241.
     */
    public static short ConvertToShort(byte[] twoBytes)
    {
        return (short) ((twoBytes[0] & 0xFF) | (twoBytes[1] << 8));
    }

    /**
     * pattern is hex text such as "00" or "DEADBEEF"; each of the LBCount sectors is filled with
     * its bytes, repeated from the sector's start.
     */
    public static void FillByteDataWithPattern(byte[] byteData, String pattern,
        int LBCount, int bytesPerLB)
    {
        byte[] patternBytes = HexFormat.of().parseHex(pattern);
        for (int i = 0; i < LBCount * bytesPerLB; i++)
        {
            byteData[i] = patternBytes[(i % bytesPerLB) % patternBytes.length];
        }
    }
}
