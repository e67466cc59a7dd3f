/*
 * Decides whether a candidate stream source should replace the one already mapped to its stream
 * id.
 */
package almerix.lib.delivery.module.subscriber;

import java.util.Map;

public interface ConnectionStrategy {

    boolean isBetterSource(Map<StreamId, StreamSource> streamIdMap, StreamSource source);

    ConnectionStrategy LEVEL_OPTIMISED_CONNECTION_STRATEGY = new ConnectionStrategy() {
        @Override
        public boolean isBetterSource(Map<StreamId, StreamSource> streamIdMap, StreamSource source) {

            StreamId streamId = source.streamId;

            StreamSource existingSource = streamIdMap.get(streamId);
            if (existingSource == null) {
                return true;
            } else {
                // Lower level wins and ties keep the existing source: against an existing level of
                // 2, a candidate at 1 gives true and one at 2 gives false.
                if (existingSource.level <= source.level) return false;
                else return true;
            }
        }
    };
}
