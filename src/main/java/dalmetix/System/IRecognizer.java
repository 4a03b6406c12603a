package dalmetix.System;

import dalmetix.ATAController;

/**
 * Finds the machine's disk controllers, with their channels and device slots.
 */
public interface IRecognizer
{
    ATAController[] FindDrives();
}
