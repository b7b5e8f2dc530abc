// Stand-in for the platform: the high-availability policy of a distributed cache; the in-memory cache needs none.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean failover, boolean retry) {
    }
}
