/*
 * Package-private contract for reactors that expose the publisher they serve.
 */
package almerix.lib.delivery.module.publisher;

interface IEventReactor
{
    IPublisher getPublisher();
}
