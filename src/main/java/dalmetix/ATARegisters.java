package dalmetix;

import dalmetix.Enums.IDERegister;

/**
 * Register values to write; the mask has bit n set for each register of ordinal n that was set.
 */
public class ATARegisters
{
    private final byte[] __Values = new byte[IDERegister.values().length];
    private short __RegMask = 0;

    public void Set(IDERegister register, byte value)
    {
        __Values[register.ordinal()] = value;
        __RegMask |= 1 << register.ordinal();
    }

    public byte Get(IDERegister register)
    {
        return __Values[register.ordinal()];
    }

    public short GetRegMask()
    {
        return __RegMask;
    }
}
