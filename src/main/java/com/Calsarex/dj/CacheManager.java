package com.Calsarex.dj;

/**
 * Marks the service that manages the audio cache; a bound caller reaches it through
 * {@link ServiceBinder}.
 */
public interface CacheManager {
}
