package dalmetix.Enums;

public enum MediaScanType
{
    mstRead, mstVerify
}
