/* Stand-in for the maker's domain values library (see README): only what the program calls. */
package de.seldelia.domain.values.datasync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A resource (software, configuration, ...) that a datasync task brings to a unit. Not final: the
 * program extends it. Times are ms since the epoch, 0 or less meaning "ever" / "endless".
 */
public class DatasyncResourceValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private long resourceId;
    private String resourceName;
    private byte[] resource;
    private String checksum;
    private long validFrom;
    private long validTill;
    private boolean hasMetaInfo;
    private List<DatasyncMetainfoValue> metainfos;

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public byte[] getResource() {
        return resource;
    }

    public void setResource(byte[] resource) {
        this.resource = resource;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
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

    public boolean isHasMetaInfo() {
        return hasMetaInfo;
    }

    public void setHasMetaInfo(boolean hasMetaInfo) {
        this.hasMetaInfo = hasMetaInfo;
    }

    public List<DatasyncMetainfoValue> getMetainfos() {
        return metainfos;
    }

    public void setMetainfos(List<DatasyncMetainfoValue> metainfos) {
        this.metainfos = metainfos;
    }

    /** Adds a meta info, creating the list on first use. */
    public void addMetaInfoValue(DatasyncMetainfoValue metainfo) {
        if (metainfos == null) {
            metainfos = new ArrayList<>();
        }
        metainfos.add(metainfo);
    }
}
