/*
 * Per-scope advertising settings: the stream names of interest for each message-group byte, and
 * the URLs passed to each Advertiser's from method.
 */
package almerix.service.delivery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AdvertConfig
{
    Map<Byte, List<String>> streams;
    List<String> listenOn;

    public AdvertConfig()
    {
        // Starting with empty collections keeps the getters non-null for configs that set neither
        // property.
        this.setStreams(new HashMap<>());
        this.setListenOn(new ArrayList<>());
    }

    public Map<Byte, List<String>> getStreams()
    {
        return streams;
    }

    public List<String> getListenOn()
    {
        return listenOn;
    }

    public void setListenOn(List<String> ourUrls)
    {
        this.listenOn = ourUrls;
    }

    public void setStreams(Map<Byte, List<String>> streams)
    {
        this.streams = streams;
    }
}
