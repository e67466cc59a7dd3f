/*
 * Future for one outstanding request, identified by its request id and tied to the router that
 * issued it. It turns a relative timeout into an absolute deadline at construction.
 */
package almerix.lib.delivery.tasks;

import java.util.concurrent.CompletableFuture;

import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.messages.MessageWrapper;

public class ResponseFuture extends CompletableFuture<MessageWrapper>
{
    // Record of a request made, completed with the message wrapper of its response.
    private String requestId;
    private long stopTime;
    private long startTime;
    private IRouter router;

    public ResponseFuture(String requestId,IRouter router,long timeout)
    {
        this.requestId = requestId;
        this.startTime = System.currentTimeMillis();
        // A timeout of 0 gives stopTime 0; otherwise, for example, startTime 1000 with timeout
        // 3000 gives stopTime 4000.
        if(timeout == 0)
        {
            this.stopTime = 0l;
        }
        else
        {
            this.stopTime = startTime + timeout;
        }
        this.router = router;
    }

    public long getStopTime()
    {
        return stopTime;
    }
    public void setStartTime()
    {
        // Only startTime changes; stopTime keeps the value computed in the constructor.
        this.startTime = System.currentTimeMillis();
    }
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }
    public long getStartTime()
    {
        return startTime;
    }
    public String getRequestId()
    {
        return requestId;
    }
    public IRouter getRouter()
    {
        return router;
    }
}
