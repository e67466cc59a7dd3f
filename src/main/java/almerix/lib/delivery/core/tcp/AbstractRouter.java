/*
 * Routes decoded inbound messages either to a pending request future or to the processor
 * registered for their group byte, writes encoded outbound messages, and enforces request
 * timeouts. storeRequest tags an outgoing message with a random id, records a ResponseFuture in
 * waiters and, for a positive timeout, files the id under its stop time in a sorted schedule.
 * onDecodeFinished and onException look the id up again through clearRequest, which hands each
 * future to exactly one path: a reply, a failure or a timeout. A single RequestTimeoutTask on the
 * channel's event loop targets the earliest stop time and calls rejectTimeoutRequests, which fails
 * expired futures and arms the next check. Changes to schedule lists and the timer field are made
 * under requestTimeoutLock.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Inject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCounted;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.PromiseNotifier;
import io.netty.util.concurrent.ScheduledFuture;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.MetaInformationCode;
import almerix.lib.delivery.api.exceptions.GroupProcessorException;
import almerix.lib.delivery.api.exceptions.MessageCorruptedException;
import almerix.lib.delivery.api.exceptions.MessageDecodingException;
import almerix.lib.delivery.api.exceptions.MessageEncodingException;
import almerix.lib.delivery.api.exceptions.PipelineException;
import almerix.lib.delivery.api.exceptions.RequestException;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.IPreParsingHook;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.DeliveryCoreUtility;
import almerix.lib.delivery.core.EndPoint;
import almerix.lib.delivery.core.NettyMessageWrapper;
import almerix.lib.delivery.core.metainfo.MessageIdCode;
import almerix.lib.delivery.tasks.RequestTimeoutTask;
import almerix.lib.delivery.tasks.ResponseFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRouter implements IRouter{

    private static Logger log = LoggerFactory.getLogger(AbstractRouter.class);

    protected DecodeMessageDam decodeMessageDam;
    protected EncodeMessageDam encodeMessageDam;
    protected DecodeStatusNotifier decodeStatusNotifier;
    protected EncodeStatusNotifier encodeStatusNotifier;

    private IEndPoint endPoint;
    /**
     * Processors are kept both by group object and by group id byte; registerProcessor writes
     * both, so lookups by wire byte in onDecodeFinished and the copy returned by
     * getRegisteredMessageGroups agree.
     */
    protected Map<IMessageGroup, IMessageGroupProcessor> registeredGroupProcessors = new HashMap<>();
    protected Map<IMessageGroup, IPreParsingHook> registeredPreParsingHooks = new HashMap<>();

    /**
     * Filled by both registerProcessor and registerPreParsingHook; deregisterPreParsingHook uses
     * it to turn a byte back into a group, and leaves the entry in place.
     */
    protected Map<Byte ,IMessageGroup> byteVsMessageGroup = new HashMap<>();
    /**
     * The constructor replaces this map. Guice runs the injected setters after the constructor, so
     * setDecodeMessageDam hands the dam the constructor's map, and hooks registered later are
     * visible to the dam through that same instance.
     */
    protected Map<Byte ,IPreParsingHook> byteVsPreParsingHook = new HashMap<>();
    protected Map<Byte, IMessageGroupProcessor> byteVsGroupProcessor = new HashMap<>();
    protected Map<Byte ,MetaInformationCode> metaCodes;
    /**
     * Meta code under which request ids travel on message wrappers, set by setMetaCodes.
     */
    private MessageIdCode metaMIDCode;

    /**
     * Request id to pending future. Because removal happens only through clearRequest, a second
     * reply, error or timeout for the same id finds nothing.
     */
    protected Map<String ,ResponseFuture> waiters;

    /**
     * Stop time in milliseconds mapped to the ids that share it, sorted ascending so firstEntry is
     * always the earliest deadline still pending.
     */
    protected ConcurrentSkipListMap<Long, List<String>> timeOutRequestsSchedule;
    /**
     * The one pending timeout task, or null when none is armed; waitRequestTimeOut only schedules
     * when this is null.
     */
    protected ScheduledFuture<Long> requestTimeoutChecker;
    private ReentrantLock requestTimeoutLock;
    /**
     * Stop time the armed task targets, or 0 when none.
     */
    private AtomicLong currentTimeout;

    @Inject
    public AbstractRouter(){
        byteVsPreParsingHook = new HashMap<>();
        waiters             = new ConcurrentHashMap<>();
        timeOutRequestsSchedule = new ConcurrentSkipListMap<>();
        requestTimeoutLock = new ReentrantLock();
        currentTimeout = new AtomicLong(0);
    }

    @Inject
    public void setMetaCodes(Map<Byte ,MetaInformationCode> metaCodes, MessageIdCode msgIdCode){
        this.metaCodes = metaCodes;
        this.metaMIDCode = msgIdCode;
    }


    @Override
    public IRouter registerProcessor(IMessageGroup group, IMessageGroupProcessor groupProcessor) {

        // A duplicate registration is only warned about; the last processor registered for a byte
        // wins.
        if(byteVsGroupProcessor.containsKey(group.id())){
            log.warn("GroupProcessor {} already exists for Group {}. Replacing with {}",
                    byteVsGroupProcessor.get(group.id()).getClass(), group.getClass(), groupProcessor.getClass());
        }
        byteVsMessageGroup.put(group.id(), group);
        registeredGroupProcessors.put(group, groupProcessor);
        byteVsGroupProcessor.put(group.id(), groupProcessor);
        return this;
    }

    //Called directly from the DecodeHandler. This is because once decoding is done, we do not have
    //to wait in queues to be processed.
    public void onDecodeFinished(Object decodedMessage) throws Exception {
        // Takes from the dam the wrapper belonging to the message that just finished decoding,
        // then attaches the decoded payload to it.
        NettyMessageWrapper msgWrapper = decodeMessageDam.signalDecodeFinished();
        msgWrapper.setMessage(decodedMessage);
        // Null when no processor is registered for the group; it is passed to dispatchMessage as
        // is.
        IMessageGroupProcessor groupProcessor = byteVsGroupProcessor.get(msgWrapper.getMessageGroup().id());
        // Only warned about; the message is still delivered.
        if(decodedMessage instanceof ReferenceCounted){
            log.warn("Referencecounted message is returned to Applicaion layer {}.Group {}.Class {}",
                    decodedMessage, msgWrapper.getMessageGroup().id(), msgWrapper.getMessageClass().id());
        }

        // A message carrying an id is treated as a reply only if a waiter for that id is still
        // registered, and removing the waiter makes a second message with the same id take the
        // dispatch path.
        if (msgWrapper.hasMetaInformation(metaMIDCode)){
            String messageId = msgWrapper.getMetaInformation(metaMIDCode);
            ResponseFuture waiter = this.clearRequest(messageId);
            if (waiter != null){
                // Skips a future that is already done, for example cancelled by its caller.
                if (!waiter.isDone())
                    waiter.complete(msgWrapper);
                // remove timeout request is completed or failed
                long stopTime = waiter.getStopTime();
                // Removes the id from its stop time's list, dropping the list once empty. The
                // armed timer is not rescheduled; if it fires at that time, rejectTimeoutRequest
                // simply finds no list.
                if (stopTime > 0){
                    // Held so storeRequest cannot add an id to this list between the isEmpty check
                    // and the removal, which would drop that new id from the schedule.
                    requestTimeoutLock.lock();
                    try{
                        List<String> requestIds = timeOutRequestsSchedule.get(stopTime);
                        if (requestIds != null){
                            requestIds.remove(messageId);
                            if (requestIds.isEmpty())
                                timeOutRequestsSchedule.remove(stopTime);
                        }
                    } finally {
                        requestTimeoutLock.unlock();
                    }
                }
            } else {
                // The id is present but no waiter is registered: a request from the peer, to be
                // answered with createReply, or a reply arriving after its timeout. Either way it
                // goes to the group processor.
                dispatchMessage(msgWrapper, groupProcessor);
            }
        } else {
            dispatchMessage(msgWrapper, groupProcessor);
        }

    }

    /**
     * Returns false when the failure was reported through a request's future, and otherwise
     * whether the endpoint has a handler named DELIVERY_EXCEPTION_HANDLER.
     */
    public boolean onException(PipelineException ex){
        ex.setEndPoint(getEndPoint());
        NettyMessageWrapper msg = null;
        if(ex instanceof GroupProcessorException){
            log.error("Exception in group processor while processing message", ex);
        }else if(ex instanceof MessageDecodingException) {
            if(ex instanceof MessageDecodingException.TransportMessageDecodingException)
                log.error("Decoding error in Transport", ex);
            else{
                // For a decode failure inside the router, the dam still holds the failed message's
                // wrapper; it is taken here, attached as payload and checked for a request id
                // below.
                msg = decodeMessageDam.signalDecodeFinished();
                log.error("Decoding error in Router", ex);
                ex.setPayLoad(msg);
            }
        }else if(ex instanceof MessageEncodingException){
            if(ex instanceof MessageEncodingException.TransportMessageEncodingException)
                log.error("Encoding error in Transport", ex);
            else{
                // Same for an outbound failure: if the message being encoded was a request from
                // storeRequest, its own future is failed below instead of waiting for the timeout.
                msg = encodeMessageDam.signalEncodeFinished();
                log.error("Encoding error in Router", ex);
                ex.setPayLoad(msg);
            }
        }else if(ex instanceof MessageCorruptedException){
            if(ex instanceof MessageCorruptedException)
                log.error("Message Corrupted Exception in the pipeline", ex);
        }else{
            log.error("Unexpected exception", ex);
        }

        //release payload. If you want to forward the payload instead of un-referencing it,
        //check if the payload is not null in your pipelineexception and fetch the message.
        if(ex.getPayLoad() instanceof ReferenceCounted){
            DeliveryCoreUtility.release((ReferenceCounted)ex.getPayLoad());
        }
        //release decoded message in router
        if (msg != null){
            if (msg.msg() instanceof ReferenceCounted){
                DeliveryCoreUtility.release((ReferenceCounted)msg.msg());
            }

            // Example: a reply with id X that fails to decode fails waiter X with a
            // RequestException wrapping the cause, so its caller does not wait for the timeout.
            if (msg.hasMetaInformation(metaMIDCode)){
                String requestId = msg.getMetaInformation(metaMIDCode);
                ResponseFuture responseFuture = this.clearRequest(requestId);
                if (responseFuture != null && !responseFuture.isDone())
                    responseFuture.completeExceptionally(new RequestException(ex.getCause()));
                // remove timeout request is completed or failed
                long stopTime = responseFuture != null ? responseFuture.getStopTime() : 0;
                if (stopTime > 0){
                    requestTimeoutLock.lock();
                    try{
                        List<String> requestIds = timeOutRequestsSchedule.get(stopTime);
                        if (requestIds != null){
                            requestIds.remove(requestId);
                            if (requestIds.isEmpty())
                                timeOutRequestsSchedule.remove(stopTime);
                        }
                    } finally {
                        requestTimeoutLock.unlock();
                    }
                }
                // The error was delivered through the future, so the exception handler check is
                // skipped.
                return false;
            }
        }

        return checkIfExceptionHandlerExists();
    }

    private boolean checkIfExceptionHandlerExists(){
        EndPoint ep = (EndPoint)getEndPoint();
        return ep.isHandlerPresent("DELIVERY_EXCEPTION_HANDLER");
    }

    protected IPreParsingHook getPreParsingHook(Byte id){
        return byteVsPreParsingHook.get(id);
    }

    /**
     * The EventExecutor is responsible for handling await/Future based
     * asynchronous programming as well
     **/
    @Override
    public EventExecutor executor(){
        // Timeout tasks run on the endpoint channel's event loop; the endpoint must be an EndPoint
        // with a channel.
        return ((EndPoint)getEndPoint()).getChannel().eventLoop();
    }

    /**
     * Keeps one timer aimed at the earliest stop time. With no timer, it arms one for firstEntry.
     * With a timer whose target is later than the earliest entry, it cancels and rearms. Example:
     * timer at 5000, new request stop time 3000, now 1000: the old task is cancelled and a new one
     * runs in 2000 ms.
     */
    private void waitRequestTimeOut(){
        long currentTime = System.currentTimeMillis();
        try{
            // Covers the reads and the timer field updates, so two concurrent storeRequest calls
            // cannot both arm a task.
            requestTimeoutLock.lock();
            if (requestTimeoutChecker == null){
                if (!timeOutRequestsSchedule.isEmpty()){
                    Map.Entry<Long, List<String>> firstEntry = timeOutRequestsSchedule.firstEntry();
                    // calculate time delay to execute task
                    long currentRequestTimeOut = firstEntry.getKey();
                    long delay = currentRequestTimeOut - currentTime;
                    // An overdue stop time runs at once.
                    if (delay < 0)
                        delay = 0;
                    EventExecutor executor = executor();
                    requestTimeoutChecker = executor.schedule(new RequestTimeoutTask(AbstractRouter.this, currentRequestTimeOut) ,
                            delay, TimeUnit.MILLISECONDS);
                    log.debug("Run new task with stoptime {}", firstEntry.getKey());
                    setCurrentTimeout(firstEntry.getKey());
                }

            } else {
                if(!timeOutRequestsSchedule.isEmpty()){
                    // get un-rejected timeout request
                    Map.Entry<Long, List<String>> firstEntry = timeOutRequestsSchedule.firstEntry();
                    // If cancelling fails because the task is already running, the field stays set
                    // and the null check below arms nothing; the running task's
                    // rejectTimeoutRequests clears the field later.
                    long firstRequestTimeout = firstEntry.getKey();
                    // check if current timer have timeout request is greater than new request
                    if (firstRequestTimeout < getCurrentTimeout()){
                        // cancel current task
                        cancelRequestTimeout(false);
                        // submit new task
                        if (requestTimeoutChecker == null) {
                            long delay = firstRequestTimeout - currentTime;
                            if (delay < 0){
                                delay = 0;
                            }
                            EventExecutor executor = executor();
                            requestTimeoutChecker = executor.schedule(new RequestTimeoutTask(AbstractRouter.this, firstRequestTimeout) ,
                                    delay, TimeUnit.MILLISECONDS);
                            log.debug("re-run new task with stop time {}", firstRequestTimeout);
                            setCurrentTimeout(firstRequestTimeout);
                        }
                    }
                }
            }
        }catch (Exception e){
           // Scheduling failures are only logged; the ids remain in the schedule.
           log.error("Can not fire request timeout. " , e);
        } finally {
            requestTimeoutLock.unlock();
        }
    }

    //Called directly from the EncodeHandler. This is because once encoding is done, we do not have
    //to wait in queues to be processed.
    public void onEncodeFinished(ChannelHandlerContext ctx, Object encodedMessage, ChannelPromise promise) {
        // The context is stored on the wrapper before the write. The write uses the wrapper's own
        // promise, so the original sender's promise tracks the write; a promise an encoder made
        // for its own write is completed with it.
        NettyMessageWrapper msgWrapper = encodeMessageDam.signalEncodeFinished();
        msgWrapper.setMessage(encodedMessage);
        msgWrapper.setChannelHandlerContext(ctx);
        // When the encoder passed the wrapper's own promise there is nothing to cascade.
        if (promise != msgWrapper.getPromise())
            PromiseNotifier.cascade(msgWrapper.getPromise(), promise);
        ctx.write(msgWrapper, msgWrapper.getPromise());
    }

    @Override
    public IEndPoint getEndPoint(){
        return this.endPoint;
    }

    @Inject
    private void setDecodeMessageDam(DecodeMessageDam decodeMessageDam) {
        this.decodeMessageDam = decodeMessageDam;
        decodeMessageDam.setRouter(this);
        // Passes the live hook map rather than a copy, so later registrations reach the dam.
        decodeMessageDam.setPreParsingHooks(this.byteVsPreParsingHook);
    }

    @Inject
    private void setEncodeMessageDam(EncodeMessageDam encodeMessageDam) {
        this.encodeMessageDam = encodeMessageDam;
    }

    @Inject
    private void setDecodeStatusNotifier(DecodeStatusNotifier decodeStatusNotifier) {
        this.decodeStatusNotifier = decodeStatusNotifier;
        decodeStatusNotifier.setRouter(this);
    }

    @Inject
    private void setEncodeStatusNotifier(EncodeStatusNotifier encodeStatusNotifier) {
        this.encodeStatusNotifier = encodeStatusNotifier;
        encodeStatusNotifier.setRouter(this);
    }

    @Override
    public void setEndPoint(IEndPoint endPoint) {
        this.endPoint = endPoint;
    }

    @Override
    public Map<IMessageGroup, IMessageGroupProcessor> getRegisteredMessageGroups() {
        // A copy, so callers cannot alter the router's map; keys and values are the same objects.
        Map<IMessageGroup, IMessageGroupProcessor> returnMap = new HashMap<IMessageGroup, IMessageGroupProcessor>();
        for(IMessageGroup key : this.registeredGroupProcessors.keySet())
            returnMap.put(key, this.registeredGroupProcessors.get(key));
        return returnMap;
    }

    @Override
    public IRouter registerPreParsingHook(IMessageGroup group, IPreParsingHook preParsingHook) {
        if(byteVsPreParsingHook.containsKey(group.id())){
            log.warn("PreParsingHook {} already exists for Group {}. Replacing with {}",
                    byteVsPreParsingHook.get(group.id()).getClass(), group.getClass(), preParsingHook.getClass());
        }
        byteVsMessageGroup.put(group.id(), group);
        this.registeredPreParsingHooks.put(group, preParsingHook);
        this.byteVsPreParsingHook.put(group.id(), preParsingHook);
        return this;
    }

    @Override
    public IRouter deregisterPreParsingHook(byte groupId) {
        // An unknown byte is warned about and changes nothing; processor registrations are never
        // touched here.
        IMessageGroup group = byteVsMessageGroup.get(groupId);
        if(group == null){
            log.warn("Group id {} is not existed.", groupId);
            return this;
        }

        IPreParsingHook preParsingHook = this.registeredPreParsingHooks.remove(group);
        this.byteVsPreParsingHook.remove(groupId);
        // onDeregistered is called only when a hook was actually registered for the group.
        if (preParsingHook != null)
            preParsingHook.onDeregistered(this.endPoint);
        return this;
    }

    @Override
    public Map<IMessageGroup, IPreParsingHook> getRegisteredPreParsingHooks() {
        Map<IMessageGroup, IPreParsingHook> returnMap = new HashMap<IMessageGroup, IPreParsingHook>();
        for(IMessageGroup key : this.registeredPreParsingHooks.keySet())
            returnMap.put(key, this.registeredPreParsingHooks.get(key));
        return returnMap;
    }

    public boolean parseMessage(){
        return false;
    }

    private String messageId(){
        // A random UUID per request keeps ids from colliding across in-flight requests.
        return UUID.randomUUID().toString();
    }

    @Override
    public ResponseFuture storeRequest(MessageWrapper message, long timeOut){
        String messageId = messageId();
        // The id is added to the message, so this must be called before the message is sent; the
        // waiter is registered before any scheduling, so a quick reply can find it.
        message.addMetaInformation(metaMIDCode, messageId);
        ResponseFuture waiter = new ResponseFuture(messageId,this ,timeOut);
        waiters.put(messageId, waiter);
        if (timeOut > 0){
            // The lock keeps a list from being replaced, or removed while an id joins it.
            requestTimeoutLock.lock();
            try{
                List<String> requestIds = timeOutRequestsSchedule.get(waiter.getStopTime());
                if (requestIds == null){
                    // Copy-on-write lists let rejectTimeoutRequest iterate a list it removed under
                    // the lock while onDecodeFinished removes ids from the same list.
                    requestIds = new CopyOnWriteArrayList<>();
                    timeOutRequestsSchedule.put(waiter.getStopTime(), requestIds);
                }
                // Requests with an equal stop time share one list and one schedule key.
                requestIds.add(messageId);
            } finally {
                requestTimeoutLock.unlock();
            }
            // schedule request timeout check
            waitRequestTimeOut();
        }
        return waiter;
    }


    private void setCurrentTimeout(long timeout){
        // Zero or less resets; any other value only moves the target earlier. Example: current
        // 5000, set 7000 keeps 5000; set 3000 gives 3000; current 0, set 7000 gives 7000.
        if (timeout <= 0){
            currentTimeout.set(0);
        } else if(currentTimeout.get() == 0 || currentTimeout.get() > timeout){
            currentTimeout.set(timeout);
        }
    }

    private long getCurrentTimeout(){
        return currentTimeout.get();
    }

    @Override
    public MessageWrapper createReply(MessageWrapper original, MessageWrapper response) {
        // Copying the request id lets the peer's onDecodeFinished match the reply to its waiter.
        // Answering a message without an id throws.
        if(original.hasMetaInformation(metaMIDCode)){
            response.addMetaInformation(metaMIDCode, original.getMetaInformation(metaMIDCode));
            return response;
        }else{
            throw new RuntimeException("Trying to reply to a non-request message!");
        }
    }

    @Override
    public ResponseFuture clearRequest(String requestId){
       return waiters.remove(requestId);
    }

    public boolean hasMetaCode(Byte code){
        return metaCodes.get(code) != null;
    }

    public boolean hasMetaCodes(Collection<Byte> codes){
        // True for an empty collection; stops at the first code missing from metaCodes. Example:
        // codes {1, 9} with 9 unknown gives false.
        boolean output = true;
        for(Byte code: codes){
            output = hasMetaCode(code);
            if(!output){
                break;
            }
        }
        return output;
    }

    public MetaInformationCode getMetaCode(Byte code){
        return metaCodes.get(code);
    }

    /**
     * cancel scheduled request timeout check task
     * @param mayInterruptIfRunning
     */
    public void cancelRequestTimeout(boolean mayInterruptIfRunning){
        // Success clears the field so waitRequestTimeOut can arm a new task; on failure the field
        // is left set.
        if (requestTimeoutChecker != null){
            boolean isCancelled = requestTimeoutChecker.cancel(mayInterruptIfRunning);
            if (isCancelled){
                log.debug("Canceled task successfully.");
                requestTimeoutChecker = null;
            } else {
                log.debug("Fail to cancel task. Wait it done.");
            }
        }
    }

    @Override
    public void rejectTimeoutRequests(long stopTime, boolean runNewTask){

        rejectTimeoutRequest(stopTime);
        Long currentStopTime = stopTime;

        long currentTime = System.currentTimeMillis();
        while ((currentStopTime = timeOutRequestsSchedule.lowerKey(currentTime)) != null){
            rejectTimeoutRequest(currentStopTime);
            currentTime = System.currentTimeMillis();
        }

        requestTimeoutChecker = null;
        setCurrentTimeout(0);
        if (runNewTask)
            waitRequestTimeOut();
    }


    /**
     * Removes the whole list under the lock, then fails each id that is still registered with
     * RequestException outside it; ids already cleared by a reply or error yield null and are
     * skipped.
     */
    private void rejectTimeoutRequest(long stopTime){
        List<String> requestIds;
        requestTimeoutLock.lock();
        try{
            requestIds = timeOutRequestsSchedule.remove(stopTime);
        } finally {
            requestTimeoutLock.unlock();
        }
        if (requestIds != null){
            for (String requestId : requestIds){
                ResponseFuture responseFuture = this.clearRequest(requestId);
                if (responseFuture != null && !responseFuture.isDone())
                    responseFuture.completeExceptionally(new RequestException());
            }
            log.debug("StopTime {} has been rejected.", stopTime);
        }
    }

}
