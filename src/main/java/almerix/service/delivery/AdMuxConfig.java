/*
 * Holder of a map from each Streamfinder configuration to the advertising configuration used with
 * it; the map is returned exactly as it was given.
 */
package almerix.service.delivery;

import java.util.Map;

import almerix.lib.streamfinder.StreamfinderConfig;

public final class AdMuxConfig
{
    final Map<StreamfinderConfig, AdvertConfig> adConf;

    public AdMuxConfig(Map<StreamfinderConfig, AdvertConfig> adConf)
    {
        this.adConf = adConf;
    }

    public Map<StreamfinderConfig, AdvertConfig> getAdvertConfigs()
    {
        return adConf;
    }

}
