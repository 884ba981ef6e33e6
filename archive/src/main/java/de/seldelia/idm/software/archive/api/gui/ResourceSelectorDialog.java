package de.seldelia.idm.software.archive.api.gui;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.software.archive.api.InfomanSoftwareArchiveManager;
import de.seldelia.idm.software.archive.api.Resource;
import de.seldelia.idm.software.archive.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Offers the resources of the installed bundles of a device type, for the accepted resource types.
 * A bundle holds the resources of a type in the folder named after the type, e.g.
 * "SoftwareArchive/infomanEFM-1.0.0/APPLICATION/".
 */
public class ResourceSelectorDialog {

    private final List<Resource> resources = new ArrayList<Resource>();

    /**
     * @param deviceType INFOMAN or INFOMAN_EFM for the bundles of that kind, any other for both
     */
    public ResourceSelectorDialog(Device.DeviceType deviceType, Resource.ResourceType... acceptedTypes) {
        InfomanSoftwareArchiveManager manager = Lookup.getDefault().lookup(InfomanSoftwareArchiveManager.class);
        List<SoftwareBundle> bundles = new ArrayList<SoftwareBundle>();
        if (!Device.DeviceType.INFOMAN_EFM.equals(deviceType)) {
            bundles.addAll(manager.getAllInfomanBundles());
        }
        if (!Device.DeviceType.INFOMAN.equals(deviceType)) {
            bundles.addAll(manager.getAllInfomanEFMBundles());
        }
        for (Resource.ResourceType type : acceptedTypes) {
            for (SoftwareBundle bundle : bundles) {
                File[] files = new File(FileUtil.getExtractDirectory(bundle), type.name()).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    resources.add(new Resource(type, files[i]));
                }
            }
        }
    }

    /**
     * @param selected the resource selected at first, or null
     * @return the chosen resource, or null when cancelled or nothing was chosen
     */
    public Resource selectResource(Resource selected) {
        DefaultListModel<String> model = new DefaultListModel<String>();
        JList<String> list = new JList<String>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        for (Resource resource : resources) {
            model.addElement(resource.getType() + ": " + resource.getAsFile().getParentFile().getParentFile().getName() + "/" + resource.getName());
            if (selected != null && selected.getAsFile().equals(resource.getAsFile())) {
                list.setSelectedIndex(model.size() - 1);
            }
        }
        Object option = DialogUtil.showOkCancelQuestionDialog(new JScrollPane(list),
                NbBundle.getMessage(ResourceSelectorDialog.class, "ResourceSelectorDialog.title"));
        if (DialogUtil.OK_OPTION.equals(option) && list.getSelectedIndex() != -1) {
            return resources.get(list.getSelectedIndex());
        }
        return null;
    }
}
