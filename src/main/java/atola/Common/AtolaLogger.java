/*
 * Writes log lines to standard error, each prefixed with a level name and a colon: every public
 * method names its level and passes a message or throwable to one of the two private Write
 * overloads.
 */
package atola.Common;

/**
 * Writes each message or throwable to standard error, after its level.
 */
public final class AtolaLogger
{
    private static void Write(String level, String message)
    {
        System.err.println(level + ": " + message);
    }

    private static void Write(String level, Throwable throwable)
    {
        // The level is printed without a line end, so the stack trace, which printStackTrace
        // starts with the throwable's own text, continues on the same line.
        System.err.print(level + ": ");
        throwable.printStackTrace(System.err);
    }

    public static void WriteInfo(String message)
    {
        Write("INFO", message);
    }

    public static void WriteWarning(String message)
    {
        Write("WARNING", message);
    }

    public static void WriteWarning(Throwable throwable)
    {
        Write("WARNING", throwable);
    }

    public static void WriteError(String message)
    {
        Write("ERROR", message);
    }

    public static void WriteError(Throwable throwable)
    {
        Write("ERROR", throwable);
    }

    public static void WriteCritical(String message)
    {
        Write("CRITICAL", message);
    }

    public static void WriteCritical(Throwable throwable)
    {
        Write("CRITICAL", throwable);
    }
}
