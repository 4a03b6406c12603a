package dalmetix;

public class HDDController
    extends ATAController
{
    public HDDController(String name, String friendlyName)
    {
        super(name, friendlyName);
    }
}
