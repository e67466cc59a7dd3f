/*
 * Stand-in for the maker's access library (almerix.lib.access), which is not available here.
 * The lookups of users, their roles and their resources that a user store provides.
 */
package almerix.lib.access;

import java.io.Serializable;

import almerix.lib.access.datastructure.ResourceData;
import almerix.lib.access.datastructure.RoleData;
import almerix.lib.access.datastructure.UserData;

public interface UserDataAccessor extends Serializable {

	UserData findUserByName(String username);

	UserData findUserByEmail(String email);

	UserData findUserById(int id);

	RoleData findRoleByUserId(int userId);

	RoleData findRoleByUsername(String username);

	ResourceData findResourceByUserId(int userId);

	ResourceData findResourceByUsername(String username);
}
