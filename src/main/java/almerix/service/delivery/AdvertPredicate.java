/*
 * Matches a group byte and stream name against a scope's interests, using one GroupPredicate per
 * map entry, and accepts as soon as any of them accepts.
 */
package almerix.service.delivery;

import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

class AdvertPredicate implements BiPredicate<Byte, String>
{
    List<GroupPredicate> groups;

    public AdvertPredicate(Map<Byte, List<String>> interests)
    {
        // An empty interest map gives an empty list, so test returns false for every input.
        groups = interests.entrySet().stream().map(GroupPredicate::new)
                .collect(Collectors.toList());
    }

    @Override
    public boolean test(Byte group, String stream)
    {
        for (GroupPredicate groupPredicate : groups)
        { // stop if predicate matches
            if (groupPredicate.test(group, stream))
                return true;
        }
        return false; // no predicate matched
    }
}
