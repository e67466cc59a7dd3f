/*
 * Holds the payload type, group and byte id shared by message classes and returns itself as the
 * pipeline constructor, so each concrete subclass only has to supply its inbound and outbound
 * handler lists.
 */
package almerix.lib.delivery.core.messages;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IPipelineConstructor;

public abstract class BaseMessageClass<T> implements IMessageClass<T>, IPipelineConstructor
{
	private Class<T> instanceClass;
	private IMessageGroup grp;
	private byte id;
	
	public BaseMessageClass(Class<T> instanceClass, IMessageGroup group, byte id)
	{
		this.instanceClass=instanceClass;
		this.id=id;
		this.grp=group;
	}

	@Override
	public byte id()
	{
		return id;
	}

	@Override
	public IMessageGroup group()
	{
		return grp;
	}

	@Override
	public Class<T> instanceClass()
	{
		return instanceClass;
	}

	/**
	 * Subclasses provide their handlers by implementing the pipeline-constructor methods
	 * themselves.
	 */
	@Override
	public IPipelineConstructor constructor()
	{
		return this;
	}
}
