package almerix.lib.delivery.api.messages;

import java.util.HashMap;
import java.util.Map;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.MetaInformationCode;

public class MessageWrapper {
	private Object message;
	private IMessageClass<?> msgCls;
	/**
	 * The constructor does not set this, so it stays null until setEndpoint is called.
	 */
	private IEndPoint endpoint;
	/** Used to add Meta Information for encoded messages.*/
	private Map<MetaInformationCode, String> metaInformation;
	//indicates whether this message needs to be encoded or whether it is pre-encoded
	private boolean encodeMessage;
	
	public MessageWrapper(Object msg, IMessageClass<?> msgCls){
		this.message = msg;
		this.msgCls = msgCls;
		// The map is created on the first add, so a fresh wrapper reports no meta information.
		this.metaInformation = null;
		//by default messages are to be encoded
		this.encodeMessage = true; 
	}
	
	public Object msg(){
		return message;
	}
	
	public IMessageClass<?> getMessageClass() {
		return msgCls;
	}
	
	public IMessageGroup getMessageGroup() {
		if (msgCls!=null)
			return msgCls.group();
		return null;
	}
	
	public IEndPoint getEndpoint() {
		return endpoint;
	}
	public void setEndpoint(IEndPoint endpoint) {
		this.endpoint = endpoint;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	public void setMessageClass(IMessageClass<?> msgCls) {
		this.msgCls = msgCls;
	}
	
	/**
	 * This returns the live map or null, not a copy, so callers must check for null.
	 */
	public Map<MetaInformationCode, String> getMetaInformation() {
		return metaInformation;
	}
	
	public boolean encodeMessage() {
		return encodeMessage;
	}
	
	public void encodeMessage(boolean encodeMessage) {
		this.encodeMessage = encodeMessage;
	}
	public boolean hasMetaInformation() {
		return (metaInformation != null);
	}

	public boolean hasMetaInformation(MetaInformationCode code) {
		// A code mapped to a null value counts as absent.
		return hasMetaInformation() && (metaInformation.get(code) != null);
	}

	public String getMetaInformation(MetaInformationCode code) {
		if (!hasMetaInformation())
			return null;

		return(metaInformation.get(code));
	}

	/**
	 * Add a key to the message wrapper
	 * @param code   A <code>MetaInformationCode</code> entity
	 * @param content The <code>String</code> associated with this code
	 */
	public void addMetaInformation(MetaInformationCode code, String content) {
		// Instantiate the metaInformation <code>Map</code> upon first insertion
		if (!hasMetaInformation())
			this.metaInformation = new HashMap<>();

		// Adding the same code again overwrites the earlier content.
		metaInformation.put(code, content);
	}
	public void setMetaInformation(Map<MetaInformationCode, String> metaInformation) {
		// The given map is used directly, so later adds modify it. Passing null drops all meta
		// information.
		this.metaInformation = metaInformation;
	}

}
