/*
 * Adapts the feed user table to the UserDataAccessor interface. A name lookup becomes an AuthUser
 * wrapper, while the resource, role, email and id lookups are left unanswered.
 */
package almerix.service.delivery;

import com.google.inject.Inject;

import javax.persistence.EntityManager;

import almerix.database.DatabaseManager;
import almerix.database.FeedUser;
import almerix.lib.access.UserDataAccessor;
import almerix.lib.access.datastructure.ResourceData;
import almerix.lib.access.datastructure.RoleData;
import almerix.lib.access.datastructure.UserData;

/**
 * Looks up users by name in the feed user database; all other lookups return null.
 *
 */
public class AuthUserRepo implements UserDataAccessor
{
    /**
     * Injected through setManager; findUserByName needs it set before first use.
     */
    DatabaseManager manager = null;

    /** serialVersionUID **/
    private static final long serialVersionUID = -4733547537658255657L;


    @Inject
    public void setManager(DatabaseManager manager)
    {
        this.manager = manager;
    }

    public UserData findUserByName(String username)
    {
        // Uses a fresh EntityManager for each lookup and closes it in the finally block, whether
        // the user is found, is missing or the query throws.
        EntityManager em = manager.getEM();
        try
        {
            FeedUser fu = FeedUser.findByUserName(em, username);
            // An unknown name yields null rather than an empty user.
            if (fu == null)
                return null;
            return new AuthUser(fu);
        }
        finally
        {
            em.close();
        }
    }

    @Override
    public ResourceData findResourceByUserId(int userId)
    {
        // Stubbed to null, as are the role, email and id lookups below; callers must handle null.
        return null;
    }

    @Override
    public ResourceData findResourceByUsername(String username)
    {
        return null;
    }

    @Override
    public RoleData findRoleByUserId(int userId)
    {
        return null;
    }

    @Override
    public RoleData findRoleByUsername(String username)
    {
        return null;
    }

    @Override
    public UserData findUserByEmail(String email)
    {
        return null;
    }

    @Override
    public UserData findUserById(int id)
    {
        return null;
    }

}
