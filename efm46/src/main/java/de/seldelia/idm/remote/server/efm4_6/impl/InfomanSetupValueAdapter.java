package de.seldelia.idm.remote.server.efm4_6.impl;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.infoman.InfomanSetupValue;
import de.seldelia.domain.values.infoman.MetaInfoKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the current setup of a unit as a datasync resource: the configuration file is the
 * resource, the environment entries are its meta infos (among them may be
 * {@link MetaInfoKey#UP_TO_DATE}).
 */
public class InfomanSetupValueAdapter extends DatasyncResourceValue {

    private static final long serialVersionUID = 1L;

    public InfomanSetupValueAdapter(InfomanSetupValue value) {
        setResource(value.getConfiguration());
        setResourceName(value.getConfigurationName());
        List<DatasyncMetainfoValue> metainfos = new ArrayList<DatasyncMetainfoValue>();
        if (value.getEnvironment() != null) {
            for (Map.Entry<String, String> entry : value.getEnvironment().entrySet()) {
                metainfos.add(metainfo(entry.getKey(), entry.getValue()));
            }
        }
        setMetainfos(metainfos);
        setHasMetaInfo(true);
    }

    private static DatasyncMetainfoValue metainfo(String key, String value) {
        DatasyncMetainfoValue info = new DatasyncMetainfoValue();
        info.setKey(key);
        info.setValue(value);
        return info;
    }
}
