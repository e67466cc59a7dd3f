/*
 * Stand-in for the maker's database library (almerix.database), which is not available here.
 * A feed user and the streams it may read: each entry of streams is "<message group>:<stream>",
 * where the stream part is a stream name or a regular expression (".*" for every stream).
 */
package almerix.database;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

@Entity
@Table(name = "feed_user")
public class FeedUser {

	@Id
	@GeneratedValue
	private Long id;

	@Column(nullable = false, unique = true)
	private String username;

	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "feed_user_stream", joinColumns = @JoinColumn(name = "feed_user_id"))
	@Column(name = "stream")
	private Set<String> streams = new HashSet<>();

	public FeedUser() {
	}

	public FeedUser(String username, Set<String> streams) {
		this.username = username;
		this.streams = streams;
	}

	public String getUsername() {
		return username;
	}

	public Set<String> getStreams() {
		return streams;
	}

	/** The user of that name, or null when there is none. */
	public static FeedUser findByUserName(EntityManager em, String username) {
		List<FeedUser> found = em.createQuery("SELECT u FROM FeedUser u WHERE u.username = :name", FeedUser.class)
				.setParameter("name", username).getResultList();
		return found.isEmpty() ? null : found.get(0);
	}
}
