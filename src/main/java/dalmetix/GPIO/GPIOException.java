package dalmetix.GPIO;

public class GPIOException
    extends Exception
{
    public GPIOException(String message)
    {
        super(message);
    }
}
