package almerix.lib.delivery.core;

import io.netty.util.ReferenceCountUtil;
import io.netty.util.ReferenceCounted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliveryCoreUtility {
    private static Logger log = LoggerFactory.getLogger(DeliveryCoreUtility.class);



    /**
     * Decrements the count by one only. A ref whose count is above one stays alive afterwards, and
     * ref must not be null.
     */
    public static void release(ReferenceCounted ref){
        // Release only if still referenced, guarding against a double release.
        if(ref.refCnt()!=0) {
                   ReferenceCountUtil.release(ref);
        }


    }
}
