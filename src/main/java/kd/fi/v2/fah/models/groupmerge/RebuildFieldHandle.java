/*
 * Collects header values across the vouchers of one merged group and then exposes them. Each
 * isRebuild check reads the shared param set, so the caller decides, field by field, whether to
 * call the matching rebuild method and getter. The values are held per instance, so one handle
 * serves one group.
 */
package kd.fi.v2.fah.models.groupmerge;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 合并凭证时重算的头字段：制单人取最后一张，附件数相加（同一单据、事件只计一次），业务日期与记账日期取最晚的
 */
public class RebuildFieldHandle {

    private final Set<String> param;
    private Long creatorId;
    private int attachment;
    private final Set<Long> attachmentSources = new HashSet<>();
    private Date bookedDate;
    private Date bizDate;

    public RebuildFieldHandle(Set<String> param) {
        this.param = param;
    }

    public void rebuildCreator(Long creatorId) {
        this.creatorId = creatorId;
    }

    public void rebuildAttment(int attachment, Long billId, Long eventId) {
        // The event id, or the bill id when the event id is null, keys the count. Two vouchers
        // from bill 7 with no event id and 2 attachments each add 2 in total, not 4.
        if (attachmentSources.add(null == eventId ? billId : eventId)) {
            this.attachment += attachment;
        }
    }

    public void rebuildBookedDate(Date date, Long periodId) {
        // Keeps the latest date seen. A null date is stored only while nothing is held yet, and
        // the next non-null date replaces it.
        bookedDate = null == bookedDate || (null != date && date.after(bookedDate)) ? date : bookedDate;
    }

    public void rebuildBizDate(Date date, Long periodId) {
        bizDate = null == bizDate || (null != date && date.after(bizDate)) ? date : bizDate;
    }

    public boolean isRebuildCreator() {
        return param.contains("creator");
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public boolean isRebuildattment() {
        return param.contains("attachment");
    }

    public int getAttachment() {
        return attachment;
    }

    public boolean isRebuildBookedDate() {
        return param.contains("bookeddate");
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public boolean isRebuildBizDate() {
        return param.contains("bizdate");
    }

    public Date getBizDate() {
        return bizDate;
    }
}
