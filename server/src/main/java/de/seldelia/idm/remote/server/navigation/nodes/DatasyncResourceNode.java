/*
 * Shows one datasync resource as a navigation node whose property sheet lists the resource's name,
 * checksum and validity window, plus an optional metadata tab. The constructor binds the node to a
 * DatasyncResourceNavigationItem and takes its action path from that item. createSheet later reads
 * the same item back to build the properties.
 */
package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.idm.core.gui.navigation.sheet.ReadOnlyProperty;
import de.seldelia.idm.remote.server.navigation.DatasyncResourceNavigationItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.openide.nodes.Sheet;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class DatasyncResourceNode extends AbstractRemoteNode {

    /**
     * One formatter shared by all instances turns epoch-millisecond validity bounds into text in
     * the JVM's default locale and time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");

    public DatasyncResourceNode(DatasyncResourceNavigationItem navigationItem) {
        super(navigationItem);
        setActionPath(navigationItem.getActionPath());
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("de.seldelia.idm.remote.server");
    }

    @Override
    protected Sheet createSheet() {
        // Extends the parent's sheet rather than replacing it, so properties the base node adds
        // remain.
        Sheet sheet = super.createSheet();

        // The cast holds because the only constructor accepts a DatasyncResourceNavigationItem.
        DatasyncResourceValue datasyncResource = ((DatasyncResourceNavigationItem) navigationItem).getResourceInstance();

        Sheet.Set ds = Sheet.createPropertiesSet();
        ds.setName("res_data");
        ds.setDisplayName(NbBundle.getMessage(DatasyncResourceNode.class, "DatasyncResourceNode.set.resourceData"));
        sheet.put(ds);

        Object value;
        value = datasyncResource.getResourceName();
        // A null field becomes an empty string so the read-only property always has a displayable
        // value.
        if (value == null) {
            value = "";
        }
        ReadOnlyProperty prop = new ReadOnlyProperty("resName", NbBundle.getMessage(DatasyncResourceNode.class, "DatasyncResourceNode.attribute.resName"), value);
        ds.put(prop);

        value = datasyncResource.getChecksum();
        if (value == null) {
            value = "";
        }
        prop = new ReadOnlyProperty("resChecksum", NbBundle.getMessage(DatasyncResourceNode.class, "DatasyncResourceNode.attribute.resChecksum"), value);
        ds.put(prop);
        
        long timeVal = datasyncResource.getValidFrom();
        value=NbBundle.getMessage(DatasyncResourceNode.class, "valid.ever");
        // Only positive millisecond values are formatted; zero or a negative value keeps the
        // localized valid.ever text instead of rendering the epoch.
        if ( timeVal > 0 ) {
          value = DATE_FORMAT.format(new Date(timeVal));
        }
        prop = new ReadOnlyProperty("resValidFrom", NbBundle.getMessage(DatasyncResourceNode.class, "DatasyncResourceNode.attribute.resValidFrom"), value );
        ds.put(prop);
        
        timeVal = datasyncResource.getValidTill();
        value=NbBundle.getMessage(DatasyncResourceNode.class, "valid.endless");
        if ( timeVal > 0 ) {
          value = DATE_FORMAT.format(new Date(timeVal));
        }
        prop = new ReadOnlyProperty("resValidTill", NbBundle.getMessage(DatasyncResourceNode.class, "DatasyncResourceNode.attribute.resValidTill"), value );
        ds.put(prop);

        if (datasyncResource.isHasMetaInfo()) {

          Sheet.Set metaSet = Sheet.createPropertiesSet();
          // The tabName value places this set on its own tab of the property sheet.
          metaSet.setValue("tabName", NbBundle.getMessage(DatasyncResourceNode.class, "DatasyncResourceNode.set.metadata"));
          metaSet.setDisplayName(NbBundle.getMessage(DatasyncResourceNode.class, "DatasyncResourceNode.set.metadata"));
          metaSet.setName("meta_data");
          sheet.put(metaSet);

          List<DatasyncMetainfoValue> metaInfos = datasyncResource.getMetainfos();
          // The flag can be true while the list is null, in which case the metadata tab is still
          // added but stays empty.
          if (metaInfos != null) {
            for (DatasyncMetainfoValue metainfo : metaInfos) {
              value = metainfo.getValue();
              if (value == null) {
                value = "";
              }

              String name = metainfo.getKey();
              String dispName;
              // Labels come from a bundle key built from the metainfo key, e.g. key author looks
              // up DatasyncResourceNode.attribute.author; NbBundle throws MissingResourceException
              // for an unknown key, so the raw key becomes the label.
              try {
                dispName = NbBundle.getMessage(DatasyncResourceNode.class, "DatasyncResourceNode.attribute." + name);
              } catch (Exception e) {
                dispName = name;
              }

              prop = new ReadOnlyProperty(name, dispName, value);
              metaSet.put(prop);
            }
          }
        }
        return sheet;
    }
}
