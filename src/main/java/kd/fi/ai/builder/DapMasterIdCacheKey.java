package kd.fi.ai.builder;

import java.util.StringJoiner;

/**
 * The key of a base data value in the master id caches of a build: its entity, its id or master
 * id, the org and, for assistant data, its group.
 */
public class DapMasterIdCacheKey {

    private String entityKey;
    private Long id;
    private Long masterId;
    private long orgId;
    private Long groupId;

    public DapMasterIdCacheKey setEntityKey(String entityKey) {
        this.entityKey = entityKey;
        return this;
    }

    public DapMasterIdCacheKey setId(Long id) {
        this.id = id;
        return this;
    }

    public DapMasterIdCacheKey setMasterId(Long masterId) {
        this.masterId = masterId;
        return this;
    }

    public DapMasterIdCacheKey setOrgId(long orgId) {
        this.orgId = orgId;
        return this;
    }

    public DapMasterIdCacheKey setGroupId(Long groupId) {
        this.groupId = groupId;
        return this;
    }

    public Long getGroupId() {
        return groupId;
    }

    @Override
    public String toString() {
        StringJoiner key = new StringJoiner("|");
        key.add(entityKey).add(String.valueOf(orgId)).add(String.valueOf(groupId));
        key.add(id != null ? "id" + id : "m" + masterId);
        return key.toString();
    }
}
