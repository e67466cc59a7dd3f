/*
 * Builds one Streamfinder Advertiser per configured scope and pairs each with an AdvertPredicate
 * built from that scope's group-to-streams map. Only advertise consults the predicates. Both
 * remove methods and setConnected reach every advertiser whatever its interests.
 */
package almerix.service.delivery;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.HashMap;
import java.util.Map;

import almerix.lib.streamfinder.Advertiser;
import almerix.lib.streamfinder.AdvertiserFactory;
import almerix.lib.streamfinder.StreamfinderConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class forwards advertise and remove messages to correct Advertisers. If there is no
 * statement about stream/group in the scope config, an advertise message is thrown away.
 *
 */
@Singleton
public class AdvertMultiplexer
{
    /**
     * Keyed by AdvertPredicate, which does not override equals or hashCode, so each scope adds its
     * own entry even when two scopes list the same interests.
     */
    Map<AdvertPredicate, Advertiser> advertisers;

    @Inject
    public AdvertMultiplexer(ScopeConfig scopeConfig, AdvertiserFactory factory,
            @Named("ServiceId") String serviceId)
    {
        advertisers = new HashMap<AdvertPredicate, Advertiser>();
        scopeConfig.getScopes().forEach(
                (scope, scopeEntry) ->
                {
                    AdvertConfig advertConf = scopeEntry.getAdMuxConfig();
                    StreamfinderConfig sfConf = scopeEntry.getSfConfig();
                    AdvertPredicate predicate = new AdvertPredicate(advertConf.getStreams());
                    Advertiser advertiser = createAdvertiser(serviceId, sfConf, advertConf, scope,
                            factory);
                    advertisers.put(predicate, advertiser);

                });
    }

    Advertiser createAdvertiser(String serviceId, StreamfinderConfig sfConf, AdvertConfig muxConf,
            String scope, AdvertiserFactory factory)
    {
        // The service id is written into the scope's StreamfinderConfig itself before the factory
        // receives it.
        sfConf.setServiceId(serviceId);
        Advertiser adv = factory.create(sfConf, scope);
        // Every listen-on URL of the scope is registered on the new advertiser through from.
        muxConf.getListenOn().stream().forEach(url -> adv.from(url));
        log.info("Created advertiser " + sfConf.getUsername() + " " + serviceId);
        return adv;
    }

    public AdvertMultiplexer advertise(byte group, String stream, int level)
    {
        advertisers
                .entrySet()
                .stream()
                .filter(entry -> entry.getKey().test(group, stream))
                .forEach(entry -> entry.getValue().advertise(group, stream, level));
        // Returns this so calls can be chained.
        return this;
    }

    public void remove(byte group)
    {
        // There is no predicate check here: removal is sent to all advertisers, including ones
        // that never advertised the group.
        advertisers.entrySet().stream().map(Map.Entry::getValue)
                .forEach(advert -> advert.remove(group));
    }

    public void remove(byte group, String stream)
    {
        advertisers.entrySet().stream().map(Map.Entry::getValue)
                .forEach(advert -> advert.remove(group, stream));
    }

    public void setConnected(boolean value)
    {
        advertisers.values().forEach(advertiser -> advertiser.setConnected(value));
    }

    final Logger log = LoggerFactory.getLogger(AdvertMultiplexer.class);
}
