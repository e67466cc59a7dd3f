package almerix.lib.delivery.api.exceptions;

import com.google.common.base.Throwables;

import almerix.lib.delivery.api.CoreComponent;
import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;

/**
 * Superclass to be used for any exception that might occur during the process of a pipeline output writing or input processing. 
 * Attributes are:
 * <ul>
 * <li>{@link CoreComponent}</li>: Originating core component.
 * <li>{@link IMessageGroup}</li>: Associated message group.
 * <li>{@link IMessageClass}</li>: Associated message class.
 * <li>Payload</li>: Payload of message being processed.
 * <li>{@link IEndPoint}</li>: End Point 
 * </ul>
 */
public class PipelineException extends RuntimeException {
	/** Originating core component. */
	private CoreComponent origin;
	/** Associated message group. */
	private IMessageGroup msgGroup;
	/** Associated message class.*/
	private IMessageClass<?> msgClass;
	/** Payload of message being processed. */
	private Object payLoad;
	/** End Point of message */
	private IEndPoint endPoint;

	/**
	 * Using initCause instead of super(cause) leaves the detail message null. The String
	 * constructor leaves the cause unset, so initCause can still be called once later.
	 */
	public PipelineException(Throwable cause) {
		initCause(cause);
	}

	public PipelineException(String message){
		super(message);
	}
	/** Originating core component. */
	public CoreComponent getOrigin() {
		return origin;
	}
	/** Originating core component. */
	public void setOrigin(CoreComponent origin) {
		this.origin = origin;
	}

	/** Associated message group. */
	public IMessageGroup getMsgGroup() {
		return msgGroup;
	}
	/** Associated message group. */
	public void setMsgGroup(IMessageGroup msgGroup) {
		this.msgGroup = msgGroup;
	}
	/** Associated message class.*/
	public IMessageClass<?> getMsgClass() {
		return msgClass;
	}
	/** Associated message class.*/
	public void setMsgClass(IMessageClass<?> msgClass) {
		this.msgClass = msgClass;
	}
	/** Payload of message being processed. */
	public Object getPayLoad() {
		return payLoad;
	}
	/** Payload of message being processed. */
	public void setPayLoad(Object payLoad) {
		this.payLoad = payLoad;
	}
	/** End Point of message being processed. */
	public IEndPoint getEndPoint() {
		return endPoint;
	}
	/** End Point of message being processed. */
	public void setEndPoint(IEndPoint endPoint) {
		this.endPoint = endPoint;
	}

	/**
	 * This method returns a printable string for the exception.
	 * It includes:
	 * <ul>
	 * <li>Message Group if available</li>
	 * <li>Message Class if available</li>
	 * <li>StackTrace of the cause if available</li>
	 * </ul>
	 * 
	 * @return A printable string for the exception
	 */
	public String printableString() {
		// Only set parts are appended, and each ends with a comma. Group id 3 and class id 7 with
		// no cause give "Grp:3,Cls:7,". The exception's own message is not included.
		StringBuilder b=new StringBuilder();
		if (this.msgGroup!=null)
			b.append("Grp:").append(msgGroup.id()).append(",");
		if (this.msgClass!=null)
			b.append("Cls:").append(msgClass.id()).append(",");
		if (this.getCause()!=null)
			b.append("Stacktrace:").append(Throwables.getStackTraceAsString(this.getCause()));
		return b.toString();
	}
}
