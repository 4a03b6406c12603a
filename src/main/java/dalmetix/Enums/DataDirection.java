package dalmetix.Enums;

public enum DataDirection
{
    ddIn, ddOut, ddNone
}
