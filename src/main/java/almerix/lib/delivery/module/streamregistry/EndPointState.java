/*
 * Tracks one authenticated endpoint's scope, user id and the state of each of its streams, in a
 * table whose rows are message groups and whose columns are stream names. The annotate methods
 * overwrite a cell, so a stream moves between REGISTERED, CONSUMED and DEREGISTERED without ever
 * being removed. The queries filter cells by state, and CONSUMED also counts as registered.
 */
package almerix.lib.delivery.module.streamregistry;

import com.google.common.collect.HashBasedTable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import almerix.lib.delivery.api.IEndPoint;

class EndPointState {
    final String scope;
    private String userId;
    private IEndPoint endPoint;
    /**
     * The row key is the message group byte and the column key is the stream name. A deregistered
     * stream stays behind as a DEREGISTERED cell, so the table only grows, by distinct group and
     * stream pairs.
     */
    private HashBasedTable<Byte, String, StreamState> streamStateTable;

    public EndPointState(String scope, String userId, IEndPoint ep) {
        this.scope = scope;
        this.userId=userId;
        this.endPoint=ep;
        this.streamStateTable=HashBasedTable.create();
    }

    public String getScope() {
        return scope;
    }

    public String getUserId() {
        return userId;
    }

    public IEndPoint getEndPoint() {
        return endPoint;
    }

    public boolean isRegistered(Byte messageGroup, String stream) {
        if(streamStateTable.isEmpty()){
            return false;
        }
        if(!streamStateTable.containsRow(messageGroup)){
            return false;
        }
        Map<String, StreamState> streamMap= streamStateTable.row(messageGroup);
        // A stream that is absent yields null, which fails both comparisons, so it reads as
        // unregistered. For example, a cell for group 3 and stream "a" holding CONSUMED makes this
        // return true.
        if(streamMap.get(stream)!=StreamState.REGISTERED && streamMap.get(stream)!=StreamState.CONSUMED){
            return false;
        }
        return true;
    }

    public boolean isConsumed(Byte messageGroup, String stream) {
        if(streamStateTable.isEmpty()){
            return false;
        }
        if(!streamStateTable.containsRow(messageGroup)){
            return false;
        }
        Map<String, StreamState> streamMap= streamStateTable.row(messageGroup);
        if(streamMap.get(stream)==StreamState.CONSUMED){
            return true;
        }
        return false;

    }

    public void annotateStreamAsConsumed(Byte messageGroup, String stream) {
        streamStateTable.put(messageGroup,stream,StreamState.CONSUMED);
    }


    public void annotateStreamAsRegistered(Byte messageGroup, String stream) {
        streamStateTable.put(messageGroup,stream,StreamState.REGISTERED);
    }

    public void annotateStreamAsDeRegistered(Byte messageGroup, String stream) {
        streamStateTable.put(messageGroup,stream,StreamState.DEREGISTERED);
    }


    /**
     * Flattens every CONSUMED cell across all groups into group and stream pairs. ProfileCache
     * scans this list to find the consumers of one pair.
     */
    public List<GroupStream> getConsumingStreams(){
        return streamStateTable.cellSet().stream()
                .filter(cell-> cell.getValue()==StreamState.CONSUMED)
                .map(cell-> new GroupStream(cell.getRowKey(),cell.getColumnKey()))
                .collect(Collectors.toList());

    }

    public Set<String> getConsumingStreams(Byte messageGroup){
        Set<String> returnSet = new HashSet<String>();
        if(streamStateTable.isEmpty()){
            return returnSet ;
        }
        if(!streamStateTable.containsRow(messageGroup)){
            return returnSet;
        }
        Map<String, StreamState> streamMap= streamStateTable.row(messageGroup);
        for(String stream : streamMap.keySet()){
            if(streamMap.get(stream)==StreamState.CONSUMED){
                returnSet.add(stream);
            }
        }
        return returnSet;
    }

    /**
     * Unlike getConsumingStreams, this also includes CONSUMED streams, matching the rule in
     * isRegistered.
     */
    public Set<String> getRegisteredStreams(Byte messageGroup) {
        Set<String> returnSet = new HashSet<>();
        if(streamStateTable.isEmpty()){
            return returnSet;
        }
        if(!streamStateTable.containsRow(messageGroup)){
            return returnSet;
        }
        Map<String, StreamState> streamMap= streamStateTable.row(messageGroup);
        for(String stream : streamMap.keySet()){
            if(streamMap.get(stream)==StreamState.REGISTERED || streamMap.get(stream)==StreamState.CONSUMED){
                returnSet.add(stream);
            }
        }
        return returnSet;
    }
}
