package almerix.service.delivery;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;

/*
 * we need to handle downstream stuff here only
 *
 */
public class RelayInProcessor implements IInProcessor {

	/**
	 * nothing here
	 */
	@Override
	public void process(MessageWrapper mw) {
	}

	/**
	 * nothing here
	 */
	@Override
	public void onRegistered(IEndPoint endpoint) {
	}

	@Override
	public IMessageGroup messageGroup() {
		return null;
	}

	@Override
	public void onDeregistered(IEndPoint endpoint) {
		//nothing here
	}

}
