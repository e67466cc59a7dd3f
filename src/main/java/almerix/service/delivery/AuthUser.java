package almerix.service.delivery;

import almerix.database.FeedUser;
import almerix.lib.access.datastructure.UserData;

/**
 * The access library's view of a feed user.
 */
public class AuthUser implements UserData
{
    private final FeedUser feedUser;

    public AuthUser(FeedUser feedUser)
    {
        this.feedUser = feedUser;
    }

    @Override
    public String getUsername()
    {
        return feedUser.getUsername();
    }
}
