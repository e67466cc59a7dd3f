/*
 * Transport whose only default handler is the injected TransportDetector. setTransportDetector
 * links the two both ways by also giving the detector this transport. Before injection,
 * getDefaultHandlers returns a list holding null.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import almerix.lib.delivery.api.NamedHandler;

public class InitialTransport extends AbstractTransport
{
    protected TransportDetector transportDetector;
    @Override
    public List<NamedHandler> getDefaultHandlers()
    {
        List<NamedHandler> returnList = new ArrayList<>();
        returnList.add(transportDetector);
        return returnList;
    }
    
    @Inject
    public void setTransportDetector(TransportDetector transportDetector)
    {
        this.transportDetector = transportDetector;
        transportDetector.setTransport(this);
    }
}
