package dalmetix.Enums;

public enum PortCommutation
{
    IDE, SATA
}
