/* Stand-in for the maker's domain values library (see README): only what the program calls. */
package de.seldelia.domain.values.datasync;

import java.io.Serializable;
import java.util.List;

/**
 * A datasync task: resources to bring to one unit (the client) within a time window (ms since the
 * epoch).
 */
public class DatasyncTaskValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private long taskId;
    private String taskInfo;
    private String identifier;
    private long clientId;
    private String clientSerialNumber;
    private long validFrom;
    private long validTill;
    private Integer maxRetry;
    private List<DatasyncMetainfoValue> metainfos;
    private List<DatasyncResourceValue> resources;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(String taskInfo) {
        this.taskInfo = taskInfo;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public long getClientId() {
        return clientId;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public String getClientSerialNumber() {
        return clientSerialNumber;
    }

    public void setClientSerialNumber(String clientSerialNumber) {
        this.clientSerialNumber = clientSerialNumber;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    public long getValidTill() {
        return validTill;
    }

    /** null when the server sets no limit */
    public Integer getMaxRetry() {
        return maxRetry;
    }

    public List<DatasyncMetainfoValue> getMetainfos() {
        return metainfos;
    }

    public void setMetainfos(List<DatasyncMetainfoValue> metainfos) {
        this.metainfos = metainfos;
    }

    public List<DatasyncResourceValue> getResources() {
        return resources;
    }

    public void setResources(List<DatasyncResourceValue> resources) {
        this.resources = resources;
    }
}
