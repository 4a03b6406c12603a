package dalmetix.Enums;

/**
 * ir0..ir7 are declared in port order: HDDChannel uses the ordinal as the offset from the base
 * port and as the bit of a register mask. irAlt is the alternate status/device control port.
 */
public enum IDERegister
{
    ir0, ir1, ir2, ir3, ir4, ir5, ir6, ir7, irAlt
}
