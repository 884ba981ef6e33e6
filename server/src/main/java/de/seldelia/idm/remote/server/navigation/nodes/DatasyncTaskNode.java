/*
 * Shows one datasync task as a navigation node with a fixed action path and a property sheet of
 * the task's identifiers, client data, validity window and retry limit. A metadata tab is added
 * when the task carries metainfos. createSheet fetches the DatasyncTaskNavigationItem from the
 * node's lookup rather than from a field, so the item given to the constructor must expose that
 * type through the lookup.
 */
package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationItemNode;
import de.seldelia.idm.core.gui.navigation.sheet.ReadOnlyProperty;
import de.seldelia.idm.remote.server.navigation.DatasyncTaskNavigationItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.openide.nodes.Sheet;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Node representing a datasync task
 */
public class DatasyncTaskNode extends NavigationItemNode{

    /**
     * Shared by all task nodes and applied to epoch-millisecond validity bounds in the default
     * locale and time zone.
     */
    private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");

    public DatasyncTaskNode(NavigationItem navigationItem) {
        super(navigationItem);
        // The action path is hard-coded here, whereas the resource node copies it from its
        // navigation item.
        setActionPath("Actions/Remote/Server/Tasks");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("de.seldelia.idm.remote.server");
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = super.createSheet();

        // Precondition: the node's lookup must contain a DatasyncTaskNavigationItem, since the
        // constructor accepts any NavigationItem.
        DatasyncTaskNavigationItem taskItem = getLookup().lookup(DatasyncTaskNavigationItem.class);
        DatasyncTaskValue datasyncTask = taskItem.getDatasyncTask();

        Sheet.Set ds = Sheet.createPropertiesSet();
        ds.setName("task_data");
        ds.setDisplayName(NbBundle.getMessage(DatasyncTaskNode.class, "DatasyncTaskNode.set.taskdata"));
        sheet.put(ds);

        Object value;

        value = datasyncTask.getTaskId();
        // Each null attribute is shown as an empty string; non-null values are passed through as
        // objects, not converted to text.
        if (value == null) {
            value = "";
        }
        ReadOnlyProperty prop = new ReadOnlyProperty("taskId", NbBundle.getMessage(DatasyncTaskNode.class, "DatasyncTaskValue.attribute.taskid"), value);
        ds.put(prop);

        value = datasyncTask.getTaskInfo();
        if (value == null) {
            value = "";
        }
        prop = new ReadOnlyProperty("taskInfo", NbBundle.getMessage(DatasyncTaskNode.class, "DatasyncTaskValue.attribute.taskinfo"), value);
        ds.put(prop);


        value = datasyncTask.getIdentifier();
        if (value == null) {
            value = "";
        }
        prop = new ReadOnlyProperty("identifier", NbBundle.getMessage(DatasyncTaskNode.class, "DatasyncTaskValue.attribute.identifier"), value);
        ds.put(prop);

        value = datasyncTask.getClientId();
        if (value == null) {
            value = "";
        }
        prop = new ReadOnlyProperty("clientId", NbBundle.getMessage(DatasyncTaskNode.class, "DatasyncTaskValue.attribute.clientId"), value);
        ds.put(prop);

        value = datasyncTask.getClientSerialNumber();
        if (value == null) {
            value = "";
        }
        prop = new ReadOnlyProperty("clientSerialNumber", NbBundle.getMessage(DatasyncTaskNode.class, "DatasyncTaskValue.attribute.clientSerialNumber"), value);
        ds.put(prop);

        long timeVal = datasyncTask.getValidFrom();
        value = NbBundle.getMessage(DatasyncTaskNode.class, "valid.ever");
        // Zero or negative keeps the localized valid.ever text, so a value of 0 never renders as
        // the 1970 epoch date.
        if (timeVal > 0) {
            value = DEFAULT_DATE_FORMAT.format(new Date(timeVal));
        }
        prop = new ReadOnlyProperty("validFrom", NbBundle.getMessage(DatasyncTaskNode.class, "DatasyncTaskValue.attribute.validFrom"), value);
        ds.put(prop);

        timeVal = datasyncTask.getValidTill();
        value = NbBundle.getMessage(DatasyncTaskNode.class, "valid.endless");
        // Same rule for the upper bound, falling back to the valid.endless text.
        if (timeVal > 0) {
            value = DEFAULT_DATE_FORMAT.format(new Date(timeVal));
        }
        prop = new ReadOnlyProperty("validTill", NbBundle.getMessage(DatasyncTaskNode.class, "DatasyncTaskValue.attribute.validTill"), value);
        ds.put(prop);

        value = datasyncTask.getMaxRetry();
        // The null check means getMaxRetry returns a reference type, so a missing limit shows
        // blank rather than zero.
        if (value == null) {
            value = "";
        }
        prop = new ReadOnlyProperty("maxRetry", NbBundle.getMessage(DatasyncTaskNode.class, "DatasyncTaskValue.attribute.maxRetry"), value);
        ds.put(prop);

        List<DatasyncMetainfoValue> metaInfos = datasyncTask.getMetainfos();
        // Unlike the resource node, the tab depends only on the list: it is added only when the
        // list is non-null and non-empty, so no empty tab appears.
        if ( metaInfos != null && !metaInfos.isEmpty() ) {
          Sheet.Set metaSet = Sheet.createPropertiesSet();
          // The tabName value puts the metadata on a separate property-sheet tab.
          metaSet.setValue("tabName", NbBundle.getMessage(DatasyncTaskNode.class, "DatasyncTaskNode.set.metadata"));
          metaSet.setDisplayName(NbBundle.getMessage(DatasyncTaskNode.class, "DatasyncTaskNode.set.metadata"));
          metaSet.setName("meta_data");
          sheet.put(metaSet);

          for (DatasyncMetainfoValue metainfo : metaInfos) {
            value = metainfo.getValue();
            if (value == null) {
              value = "";
            }
            // The metainfo key serves as both property name and label with no bundle lookup, so
            // these labels appear exactly as stored.
            prop = new ReadOnlyProperty(metainfo.getKey(), metainfo.getKey(), value);
            metaSet.put(prop);
          }
        }

        return sheet;
    }

}
