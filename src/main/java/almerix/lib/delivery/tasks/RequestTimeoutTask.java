/*
 * Callable that, when run, calls rejectTimeoutRequests on the router with the fixed stopTime and
 * true, then returns stopTime so whoever holds its future can tell which cutoff was handled.
 */
package almerix.lib.delivery.tasks;

import java.util.concurrent.Callable;

import almerix.lib.delivery.api.IRouter;

public class RequestTimeoutTask implements Callable<Long>
{

    private IRouter router;
    private long startTime;
    private long stopTime;
    public RequestTimeoutTask(IRouter router,long stopTime)
    {
        this.router = router;
        // Records creation time, not run time; it is only exposed through getStartTime.
        this.startTime = System.currentTimeMillis();
        this.stopTime = stopTime;
    }

    @Override
    public Long call() 
    {
        router.rejectTimeoutRequests(stopTime,true);
        return stopTime;
    }

    public IRouter getRouter()
    {
        return router;
    }
    public long getStartTime()
    {
        return startTime;
    }

    public long getStopTime()
    {
        return stopTime;
    }

}
