package kd.fi.ai.cache;

/**
 * The area a local cache key belongs to.
 */
public enum CacheModule {
    accSys, aiBuildVchWizard
}
