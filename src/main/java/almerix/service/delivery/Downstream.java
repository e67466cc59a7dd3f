/*
 * Out-processor for one message group that only reports the group it was built with; message
 * processing and endpoint callbacks do nothing.
 */
package almerix.service.delivery;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;

class Downstream implements IOutProcessor {
	final IMessageGroup group;
	
	public Downstream(IMessageGroup group){
		this.group = group;
	}
	
	@Override
	public void process(MessageWrapper mw) throws Exception {
		//nothing
	}
	
    @Override
    public void onRegistered(IEndPoint endpoint) {
    	//nothing here
    }
    
    @Override
    public void onDeregistered(IEndPoint endpoint) {
    	//nothing here	
    }

	@Override
	public IMessageGroup messageGroup() {
		return group;
	}
}
