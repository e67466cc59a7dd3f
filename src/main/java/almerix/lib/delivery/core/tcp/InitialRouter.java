/*
 * Router with no default handlers; each call returns a new, modifiable empty list.
 */
package almerix.lib.delivery.core.tcp;

import java.util.ArrayList;
import java.util.List;

import almerix.lib.delivery.api.NamedHandler;

public class InitialRouter extends AbstractRouter
{
    @Override
    public List<NamedHandler> getDefaultHandlers()
    {
        return new ArrayList<>();
    }
}
