package de.seldelia.idm.software.archive.util;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.software.archive.api.InfomanSoftwareArchiveManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import org.openide.util.Lookup;

/**
 * Builds a panel with the message and one radio button per installed bundle of a device type, in
 * a single button group. The first bundle is preselected.
 */
public class BundleHandlerChooser extends PanelBuilder {

    private final CellConstraints cc = new CellConstraints();
    private final ButtonGroup btnGroup = new ButtonGroup();
    private final List<SoftwareBundle> possibleBundles = new ArrayList<SoftwareBundle>();

    /**
     * @throws UnsupportedOperationException when no bundle of the device type is installed
     */
    public BundleHandlerChooser(String message, Device.DeviceType deviceType) {
        super(new FormLayout(
                "3dlu, fill:default:grow, 3dlu",
                "3dlu, p, 3dlu"
                ));
        InfomanSoftwareArchiveManager manager = Lookup.getDefault().lookup(InfomanSoftwareArchiveManager.class);
        if (Device.DeviceType.INFOMAN.equals(deviceType)) {
            possibleBundles.addAll(manager.getAllInfomanBundles());
        } else if (Device.DeviceType.INFOMAN_EFM.equals(deviceType)) {
            possibleBundles.addAll(manager.getAllInfomanEFMBundles());
        } else if (Device.DeviceType.NOMO.equals(deviceType)) {
            possibleBundles.addAll(manager.getAllNoMoBundles());
        }
        if (possibleBundles.isEmpty()) {
            throw new UnsupportedOperationException("No bundle installed for " + deviceType);
        }
        addLabel(message, cc.xy(2, 2));

        // Each bundle appends a content row and a 3dlu gap below the message, so three bundles
        // occupy rows 4, 6 and 8.
        int rowOffset = 4;
        for (SoftwareBundle bundle : possibleBundles) {
            getLayout().appendRow(RowSpec.decode("p"));
            getLayout().appendRow(RowSpec.decode("3dlu"));
            JRadioButton rdBtn = new JRadioButton(bundle.getVersion());
            btnGroup.add(rdBtn);
            rdBtn.setSelected(rowOffset == 4);
            add(rdBtn, cc.xy(2, rowOffset));
            rowOffset += 2;
        }
    }

    /**
     * The bundle is matched by its version, the text of its button. Returns null when no button is
     * selected.
     */
    public SoftwareBundle getSelectedBundle() {
        Enumeration<AbstractButton> rdButtons = btnGroup.getElements();
        while (rdButtons.hasMoreElements()) {
            AbstractButton btn = rdButtons.nextElement();
            if (btn.isSelected()) {
                for (SoftwareBundle bundle : possibleBundles) {
                    if (bundle.getVersion().equals(btn.getText())) {
                        return bundle;
                    }
                }
            }
        }
        return null;
    }
}
