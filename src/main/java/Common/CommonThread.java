package Common;

/**
 * A thread that runs one action at a time for another thread. The caller sets the action
 * (SetAction) and wakes the thread (Notify); IsActionAllowed stays true until the action has run.
 * Then Result holds what it returned and the thread notifies the result monitor. Stop ends the
 * thread once it is woken through the action monitor or interrupted.
 */
public class CommonThread extends Thread
{
    private final Object __ActionMonitor;
    private final Object __ResultMonitor;
    private volatile IMethodInvoker __Action;
    private volatile Object[] __Params;
    private volatile Object __Result;
    private volatile boolean __IsActionAllowed;
    private volatile boolean __Stopped;

    public CommonThread(Object actionMonitor, Object resultMonitor)
    {
        __ActionMonitor = actionMonitor;
        __ResultMonitor = resultMonitor;
    }

    public void SetThreadName(String name)
    {
        setName(name);
    }

    /** Sets the action to run next; it runs after Notify. */
    public void SetAction(IMethodInvoker action, Object[] params)
    {
        __Action = action;
        __Params = params;
        __Result = null;
        __IsActionAllowed = true;
    }

    public void Notify()
    {
        synchronized (__ActionMonitor)
        {
            __ActionMonitor.notifyAll();
        }
    }

    /** True from SetAction until the action has run. */
    public boolean IsActionAllowed()
    {
        return __IsActionAllowed;
    }

    /** What the last action returned; null if it threw. */
    public Object Result()
    {
        return __Result;
    }

    public void Stop()
    {
        __Stopped = true;
    }

    public boolean Stopped()
    {
        return __Stopped;
    }

    @Override
    public void run()
    {
        while (!__Stopped)
        {
            synchronized (__ActionMonitor)
            {
                try
                {
                    while (!__IsActionAllowed && !__Stopped)
                    {
                        __ActionMonitor.wait();
                    }
                }
                catch (InterruptedException ex)
                {
                    break;
                }
            }

            if (__Stopped)
            {
                break;
            }

            try
            {
                __Result = __Action.Run(__Params);
            }
            catch (Throwable ex)
            {
                // The caller waits for the action to end, so a failing action must end it too.
                AtolaLogger.WriteError(ex);
                __Result = null;
            }

            synchronized (__ResultMonitor)
            {
                __IsActionAllowed = false;
                __ResultMonitor.notifyAll();
            }
        }
    }
}
