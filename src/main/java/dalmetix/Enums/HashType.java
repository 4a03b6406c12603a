package dalmetix.Enums;

public enum HashType
{
    htMD5
}
