/*
 * Assembles the TCP routing handlers: the multiplexers that map framed bytes to and from message
 * groups and classes, plus the dam and status-notifier handlers, with both multiplexers supplied
 * by injection.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import almerix.lib.delivery.api.NamedHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPRouter extends AbstractRouter {

    private static Logger log = LoggerFactory.getLogger(TCPRouter.class);

    private InMultiplexer inMultiplexer;
    private OutMultiplexer outMultiplexer;
    @Override
    public List<NamedHandler> getDefaultHandlers() {
        // Inbound handlers are added first, then the outbound ones, and callers receive them in
        // this order.
        List<NamedHandler> returnList = new ArrayList<NamedHandler>();

        returnList.add(inMultiplexer);
        returnList.add(decodeMessageDam);
        returnList.add(decodeStatusNotifier);

        returnList.add(outMultiplexer);
        returnList.add(encodeStatusNotifier);
        returnList.add(encodeMessageDam);

        return returnList;
    }

    @Inject
    public void setInMultiplexer(InMultiplexer inMultiplexer) {
        this.inMultiplexer = inMultiplexer;
        // Hands the router's byte-to-group map to the in-multiplexer, so incoming group id bytes
        // are looked up against the groups registered on this router.
        inMultiplexer.setRegisteredMessageGroups(byteVsMessageGroup);
    }

    @Inject
    public void setOutMultiplexer(OutMultiplexer outMultiplexer) {
        this.outMultiplexer = outMultiplexer;
    }



}
