/*
 * Names a controller and holds its channels; Channels returns the live list itself, so callers add
 * or remove channels directly.
 */
package dalmetix;

import java.util.ArrayList;

public class ATAController
{
    private final String __Name;
    private final String __FriendlyName;
    private final ArrayList<ATAChannel> __Channels = new ArrayList<ATAChannel>();

    public ATAController(String name, String friendlyName)
    {
        __Name = name;
        __FriendlyName = friendlyName;
    }

    public String FriendlyName()
    {
        return __FriendlyName;
    }

    public ArrayList<ATAChannel> Channels()
    {
        return __Channels;
    }
}
