/*
 * Endpoint event reporting that consumption stops for the listed streams in the given scope. It
 * holds a mutable set of StreamId and a scope string, and setters can replace both after
 * construction.
 */
package almerix.lib.delivery.module.subscriber.events;

import java.util.HashSet;
import java.util.Set;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.module.subscriber.StreamId;

public class ConsumptionStopEvent extends EPEvent
{
    private Set<StreamId> streams;
    private String scope;



    public ConsumptionStopEvent(IEndPoint ep, Set<StreamId> streams, String scope)
    {
        super(ep);
        this.streams = streams;
        this.scope = scope;

    }
    public ConsumptionStopEvent(IEndPoint ep,StreamId streamId,String scope)
    {
        super(ep);
        Set<StreamId> streams = new HashSet<StreamId>();
        // A lone id becomes a one-element HashSet, so listeners read a set whichever constructor
        // was used.
        streams.add(streamId);
        this.streams = streams;
        this.scope = scope;
    }

    public Set<StreamId> getStreams()
    {
        return streams;
    }

    public void setStreams(Set<StreamId> streams)
    {
        this.streams = streams;
    }

    public String getScope()
    {
        return scope;
    }

    public void setScope(String scope)
    {
        this.scope = scope;
    }


}
