package dalmetix.Enums;

public enum ATAResult
{
    ataOk, ataERR, ataRDYTimeout, ataUserAborted
}
