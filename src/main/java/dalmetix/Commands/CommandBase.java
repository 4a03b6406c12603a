/*
 * Base for runnable commands that store an outcome in __Result for Result() to return; run() must
 * be overridden.
 */
package dalmetix.Commands;

public abstract class CommandBase implements Runnable
{
    protected Object __Result = null;
    
    public Object Result()
    {
        return __Result;
    }
    
    @Override
    public void run()
    {
        throw new UnsupportedOperationException("Implement in child classes.");
    }
}
