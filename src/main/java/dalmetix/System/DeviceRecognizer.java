package dalmetix.System;

import dalmetix.ATAController;

public class DeviceRecognizer
{
    private final IRecognizer __Recognizer;

    public DeviceRecognizer(IRecognizer recognizer)
    {
        __Recognizer = recognizer;
    }

    public ATAController[] Find()
    {
        return __Recognizer.FindDrives();
    }
}
