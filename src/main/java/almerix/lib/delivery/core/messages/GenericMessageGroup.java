/*
 * Fixed group of two message classes, string and HTTP response, whose byte ids equal their
 * positions in the lookup array.
 */
package almerix.lib.delivery.core.messages;

import java.util.Arrays;
import java.util.List;

import javax.inject.Singleton;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.http.messages.HttpResponseMessageClass;

@Singleton
public class GenericMessageGroup implements IMessageGroup
{
	public StringMessageClass STRING;
	public HttpResponseMessageClass HTTP_RESPONSE;
	
	private IMessageClass<?>[] all;

	public GenericMessageGroup()
	{

		STRING=new StringMessageClass(this, (byte)0);
		HTTP_RESPONSE = new HttpResponseMessageClass(this, (byte)1);

		all=new IMessageClass[]{STRING,HTTP_RESPONSE};
	}

	@Override
	public List<IMessageClass<?>> allClasses()
	{
		return Arrays.asList(all);
	}

	@Override
	public byte id()
	{
		return 6;
	}

	@Override
	public IMessageClass<?> classById(byte id)
	{
		// Looks up by array index, so id 0 gives STRING and 1 gives HTTP_RESPONSE; any other byte,
		// including negatives, throws ArrayIndexOutOfBoundsException.
		return all[id];
	}

}
