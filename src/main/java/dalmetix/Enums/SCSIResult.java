package dalmetix.Enums;

public enum SCSIResult
{
    scsiOk, scsiError
}
