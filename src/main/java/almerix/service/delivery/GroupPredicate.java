/*
 * Tests whether a group byte and a stream name match one configured group and its list of stream
 * patterns.
 */
package almerix.service.delivery;

import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

/**
 * to do grouping and streaming stuff
 */
class GroupPredicate implements BiPredicate<Byte, String> {
    Byte group;
    Pattern searchTerms;
    
    public GroupPredicate(Map.Entry<Byte, List<String>> entry){
        group = entry.getKey();
        // Entries are joined as anchored regex alternatives, e.g. 7 with ["a", "b.*"] gives
        // ^(a|b.*)$, so test(7, "bx") is true and test(7, "ab") is false.
        String searchTerm = "^("+String.join("|", entry.getValue())+")$";
        searchTerms = Pattern.compile(searchTerm);
    }

    /**
     * matches input convert to regex
     */
    @Override
    public boolean test(Byte group, String stream) {
        return this.group.equals(group) && searchTerms.matcher(stream).matches();
    }
}
