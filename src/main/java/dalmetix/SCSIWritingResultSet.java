package dalmetix;

public class SCSIWritingResultSet
{
}
