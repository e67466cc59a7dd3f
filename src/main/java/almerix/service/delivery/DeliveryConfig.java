/*
 * Top-level delivery settings: processor configs keyed by Guice module class, the service id, the
 * publisher, subscriber and auth-service configs, and the scope configuration. The no-argument
 * constructor fills the four nested configs with default instances, so when JSON omits one of
 * those sections the object is still non-null. processors and serviceId stay null unless set.
 */
package almerix.service.delivery;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.google.inject.Module;

import java.util.Map;

import almerix.lib.delivery.module.auth.AuthServiceConfig;
import almerix.lib.delivery.module.publisher.PublisherConfig;
import almerix.lib.delivery.module.subscriber.SubscriberConfig;

public class DeliveryConfig
{
    /**
     * Each Guice Module class maps to its processor settings; no default is created, so
     * getProcessors returns null until setProcessors is called.
     */
    Map<Class<? extends Module>, ProcessorConfig> processors;

    String serviceId;

    PublisherConfig publisherConfig;

    SubscriberConfig subscriberConfig;

    /**
     * JsonUnwrapped puts the scope config's properties at the same JSON level as this class's own
     * fields instead of under a scopes key.
     */
    @JsonUnwrapped
    ScopeConfig scopes;

    AuthServiceConfig authServiceConfig;

    public DeliveryConfig()
    {
        this.setPublisherConfig(new PublisherConfig());
        this.setSubscriberConfig(new SubscriberConfig());
        this.setScopes(new ScopeConfig());
        this.setAuthServiceConfig(new AuthServiceConfig());
    }

    public SubscriberConfig getSubscriberConfig()
    {
        return subscriberConfig;
    }

    public void setSubscriberConfig(SubscriberConfig subscriberConfig)
    {
        this.subscriberConfig = subscriberConfig;
    }

    public PublisherConfig getPublisherConfig()
    {
        return publisherConfig;
    }

    public void setPublisherConfig(PublisherConfig publisherConfig)
    {
        this.publisherConfig = publisherConfig;
    }

    public Map<Class<? extends Module>, ProcessorConfig> getProcessors()
    {
        return processors;
    }

    public void setProcessors(Map<Class<? extends Module>, ProcessorConfig> processors)
    {
        this.processors = processors;
    }

    public String getServiceId()
    {
        return serviceId;
    }

    public void setServiceId(String serviceId)
    {
        this.serviceId = serviceId;
    }

    public ScopeConfig getScopes()
    {
        return scopes;
    }

    public void setScopes(ScopeConfig scopes)
    {
        this.scopes = scopes;
    }

    public AuthServiceConfig getAuthServiceConfig()
    {
        return authServiceConfig;
    }

    public void setAuthServiceConfig(AuthServiceConfig authServiceConfig)
    {
        this.authServiceConfig = authServiceConfig;
    }


}
