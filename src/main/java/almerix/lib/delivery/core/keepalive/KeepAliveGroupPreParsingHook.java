package almerix.lib.delivery.core.keepalive;

import javax.inject.Inject;
import javax.inject.Singleton;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IPreParsingHook;
import almerix.lib.delivery.api.messages.MessageWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A group pre parsing hook that will "process" originated keep alive messages by merely detecting them at flow
 * source and consuming them.
 */
@Singleton
public class KeepAliveGroupPreParsingHook implements IPreParsingHook
{
    private static Logger log = LoggerFactory.getLogger(KeepAliveGroupPreParsingHook.class);
    /**
     * Set only through method injection; null until the injector calls messageGroup(grp).
     */
    private KeepAliveMessageGroup msgGroup;

    @Override
    public void onRegistered(IEndPoint endpoint)
    {
        log.info("KeepAlive - Group PreParsingHook registered to {}", endpoint.getIdentifier());
    }

    @Override
    public IMessageGroup messageGroup() {
        return msgGroup;
    }

    /**
     *
     * @param mw
     * @return false if message class is keep alive originated, true otherwise
     */
    @Override
    public boolean processUnParsedMessage(MessageWrapper mw)
    {
        // Reference comparison works because the group is a singleton, so MSG is a single shared
        // instance.
        if (mw.getMessageClass() == msgGroup.MSG)
        {
            // consume the message without further processing
            log.info("KeepAlive - The endpoint received keep-alive message From {}",
                    mw.getEndpoint().getIdentifier());
            // false stops further processing of this message. KEEPALIVE_REQUEST and
            // KEEPALIVE_RESPONSE return true and continue on.
            return false;
        }

        return true;
    }

    @Override
    public void onDeregistered(IEndPoint endpoint)
    {
        log.info("KeepAlive - Group PreParsingHook unregistered from {}", endpoint.getIdentifier());
    }

    @Inject
    public void messageGroup(KeepAliveMessageGroup grp)
    {
        this.msgGroup = grp;
    }
}
