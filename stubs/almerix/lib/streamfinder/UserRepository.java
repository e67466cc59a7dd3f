/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * Looks feed users up in a persistence unit through DatabaseManager.
 */
package almerix.lib.streamfinder;

import javax.persistence.EntityManager;

import almerix.database.DatabaseManager;
import almerix.database.FeedUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRepository {

	private static final Logger log = LoggerFactory.getLogger(UserRepository.class);

	/**
	 * The user of that name in the persistence unit (null or blank: the default unit), or null when
	 * there is none or the database cannot be read (logged).
	 */
	public User findFeedUserByName(String unit, String name) {
		if (name == null)
			return null;
		EntityManager em = null;
		try {
			em = DatabaseManager.instance().getEM(unit);
			FeedUser feedUser = FeedUser.findByUserName(em, name);
			return feedUser == null ? null : new User(feedUser);
		} catch (RuntimeException e) {
			log.error("Unable to look up feed user {} in persistence unit {}", name, unit, e);
			return null;
		} finally {
			if (em != null)
				em.close();
		}
	}
}
