/*
 * Guice singleton that hands every processing engine to the publisher and starts the pipeline as
 * soon as it is constructed.
 */
package almerix.service.delivery;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.Set;

import almerix.lib.delivery.module.publisher.IPublisher;
import almerix.lib.delivery.module.subscriber.ISubscriber;

@Singleton
public class Amalgamate implements Runnable
{
    IPublisher publisher;

    ISubscriber subscriber;

    Set<AbstractProcessingEngine> processors;

    @Inject
    public Amalgamate(Set<AbstractProcessingEngine> processors, IPublisher publisher,
            ISubscriber subscriber) throws InstantiationException
    {
        this.processors = processors;
        this.publisher = publisher;
        this.subscriber = subscriber;
        // Calling run from the constructor means injection alone starts publishing and consuming.
        run();
    }

    @Override
    public void run()
    {
        // Copied into a Set typed by the interface, since a Set of the subclass is not assignable
        // to it.
        Set<IProcessingEngine> pe = new HashSet<>(processors);
        publisher.setProcessingEngines(pe);
        // Engines are handed over before publishing starts, and onStartUp runs only after both the
        // publisher and the subscriber are started.
        publisher.startPublishing();
        subscriber.startConsuming();
        processors.stream().forEach(IProcessingEngine::onStartUp);
    }

    public Set<AbstractProcessingEngine> getProcessors()
    {
        return processors;
    }
}
