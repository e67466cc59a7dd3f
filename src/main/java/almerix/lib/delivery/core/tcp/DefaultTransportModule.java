/*
 * Asks the injector to fill TransportDetector's static @Inject members when the injector is
 * created.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Binder;
import com.google.inject.Module;

public class DefaultTransportModule implements Module
{

    @Override
    public void configure(Binder binder)
    {
        binder.requestStaticInjection(TransportDetector.class);
    }

}
