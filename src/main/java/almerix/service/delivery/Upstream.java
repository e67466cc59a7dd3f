/*
 * In-processor that handles no messages itself. When registered on an endpoint, it installs a
 * DownstreamCopy there as a pre-parsing hook, and it reports its own message group.
 */
package almerix.service.delivery;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;

class Upstream implements IInProcessor {

    final DownstreamCopy copier;
    final IMessageGroup group;

    public Upstream(DownstreamCopy copier, IMessageGroup group) {

        this.group = group;
        this.copier = copier;

    }

    /**
     * Does nothing with messages, because the copy work is done by the registered pre-parsing
     * hook.
     */
    @Override
    public void process(MessageWrapper mw) throws Exception {
    }

    @Override
    public void onRegistered(IEndPoint endpoint) {
        // The hook is registered under the copier's message group, which need not equal
        // this.group.
        endpoint.registerPreParsingHook(copier.messageGroup(), copier);
    }

    @Override
    public void onDeregistered(IEndPoint endpoint) {

    }

    @Override
    public IMessageGroup messageGroup() {
        return group;
    }
}
