package dalmetix.Enums;

public enum ATAIdentifyStatus
{
    idsDiskDetected, idsCDROMDetected, idsTimeoutOrAbort, idsNotDetected
}
