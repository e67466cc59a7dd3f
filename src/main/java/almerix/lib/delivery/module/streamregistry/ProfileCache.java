/*
 * Keeps the in-memory state of authenticated endpoints, with one EndPointState per endpoint in a
 * map, plus a list of blocked group and stream pairs. An endpoint must be added with saveUserState
 * before any annotate call, which otherwise throws; dropUserState removes it. Lookups return null
 * or false for unknown endpoints. Blocked pairs are released by a task scheduled on a supplied
 * executor or by an explicit unblock.
 */
package almerix.lib.delivery.module.streamregistry;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.streamfinder.User;
import almerix.lib.streamfinder.UserRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Cache that helps keep track of the EndPoints and their allowed streams.
 * The Existence of EndPoint in ProfileCache, means it has been authenticated.
 */
@Singleton
public class ProfileCache {
	
	private UserRepository userRepository;
	private static Logger log = LoggerFactory.getLogger(ProfileCache.class);

	Map<IEndPoint,EndPointState> endPointStateMap;
	List<GroupStream> blockedStreams;

	@Inject
	public ProfileCache(UserRepository userRepository){
		// clear() builds the map and the list first, so both collections exist before any other
		// call. Calling it later resets all endpoint and block state.
		clear();
		this.userRepository=userRepository;
	}

	/**
	 * Throws rather than overwriting, so a second authentication of the same endpoint keeps its
	 * first scope, user and stream states.
	 */
	public void saveUserState(String scope, String userName, IEndPoint endpoint){
		if(endPointExists(endpoint)){
			throw new RuntimeException("EndPoint already exists in profile cache.");
		}
		endPointStateMap.put(endpoint,new EndPointState(scope,userName,endpoint));
	}


	/**
	 * Removing an unknown endpoint does nothing and logs nothing.
	 */
	public void dropUserState(IEndPoint endpoint){
		final EndPointState info = endPointStateMap.remove(endpoint);
		if(info!=null) {
			log.info("Removed EndPointState for user {} for EndPoint {}",info.getUserId(),endpoint.getIdentifier());
		}
	}

	public String getUserid(IEndPoint ep){
		EndPointState epState = getEndPointState(ep);
		if(epState==null){
			return null;
		}
		return epState.getUserId();
	}

	public String getScopeOf(IEndPoint ep){
		EndPointState epState = getEndPointState(ep);
		if(epState==null){
			return null;
		}
		return epState.getScope();
	}




	public boolean isRegistered(IEndPoint ep, Byte messageGroup, String stream) {
		EndPointState epState = getEndPointState(ep);
		if(epState==null){
			return false;
		}
		if(epState.isRegistered(messageGroup,stream)){
			return true;
		}
		return false;
	}


	/**
	 * Each stream in the set is overwritten to CONSUMED for the given group. An empty set changes
	 * nothing, but the existence check still throws for an unknown endpoint.
	 */
	public void annotateStreamAsConsumed(IEndPoint ep,Byte group,Set<String> consumptionAllowedStreamStrings){
		if(!endPointExists(ep)){
			throw new RuntimeException("EndPoint does not exist in profile cache.");
		}
		EndPointState epState = getEndPointState(ep);
		for(String stream:consumptionAllowedStreamStrings){
			epState.annotateStreamAsConsumed(group,stream);
		}
	}


	public User findFeedUserByName(String persistenceUnit,String userId) {
		return userRepository.findFeedUserByName(persistenceUnit,userId);
	}

	public void annotateStreamAsRegistered(IEndPoint endpoint, Byte messageGroup, Set<String> successfullyRegisteredStreams) {
		if(!endPointExists(endpoint)){
			throw new RuntimeException("EndPoint does not exist in profile cache.");
		}
		EndPointState epState = getEndPointState(endpoint);
		for(String stream:successfullyRegisteredStreams){
			epState.annotateStreamAsRegistered(messageGroup,stream);
		}
	}


	public void annotateStreamAsDeregistered(IEndPoint endpoint, Byte messageGroup, Set<String> registeredStreams) {
		if(!endPointExists(endpoint)){
			throw new RuntimeException("EndPoint does not exist in profile cache. " + endpoint.getIdentifier());
		}
		EndPointState epState = getEndPointState(endpoint);
		for(String stream:registeredStreams){
			epState.annotateStreamAsDeRegistered(messageGroup,stream);
		}
	}


	/**
	 * Returns null for an unknown endpoint, but an empty set for a known endpoint that has no
	 * consumed streams in the group.
	 */
	public Set<String> getConsumingStreams(IEndPoint ep, Byte group) {
		EndPointState epState = getEndPointState(ep);
		if(epState==null){
			return null;
		}
		return epState.getConsumingStreams(group);
	}

	/**
	 * Scans every endpoint and matches pairs with GroupStream equality, so the cost grows with the
	 * number of endpoints times their consumed streams.
	 */
	public Set<IEndPoint> getConsumingEndPoints(Byte messageGroup, String stream){
		Set<IEndPoint> endpoints = new HashSet<IEndPoint>();
		GroupStream query = new GroupStream(messageGroup, stream);
		for(IEndPoint ep : endPointStateMap.keySet()){
			EndPointState epState = endPointStateMap.get(ep);
			List<GroupStream> allGS = epState.getConsumingStreams();
			if(allGS.contains(query)){
				endpoints.add(ep);
			}
		}
		return endpoints;
	}


	private boolean endPointExists(IEndPoint ep){
		return endPointStateMap.containsKey(ep);
	}


	private EndPointState getEndPointState(IEndPoint ep){
		return endPointStateMap.get(ep);
	}

	public UserRepository getUserRepository() {
		return userRepository;
	}


	public void setUserRepository(UserRepository userRepository) {
		this.userRepository = userRepository;
	}


	void clear() {
		endPointStateMap = new HashMap<>();
		blockedStreams = new ArrayList<>();
	}

	boolean isStreamBlocked(GroupStream gs) {
		if(blockedStreams.contains(gs)) {
			return true;
		}
		return false;
	}

	// A timeout of -1 blocks the stream until it is unblocked explicitly
	void blockStream(GroupStream gs, long timeout, ScheduledExecutorService ex) {
		// The contains check keeps the list free of duplicates, so a single unblockStream call
		// fully releases a pair.
		if(!blockedStreams.contains(gs)) {
			blockedStreams.add(gs);
		}
		// The unblock runs on the supplied executor after the timeout in milliseconds. Blocking
		// the same pair again schedules another timer, and whichever timer fires first releases
		// the pair.
		if(timeout != -1) {
			ex.schedule(() -> {
				unblockStream(gs);
			}, timeout, TimeUnit.MILLISECONDS);
		}
	}

	void unblockStream(GroupStream gs) {
		blockedStreams.remove(gs);
	}

}
