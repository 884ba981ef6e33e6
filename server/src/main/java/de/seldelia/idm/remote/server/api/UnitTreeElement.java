package de.seldelia.idm.remote.server.api;

import de.seldelia.idm.core.gui.navigation.api.Device;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

/**
 * Class representing the corresponding tree element and mapped to Tree Model
 *
 */
public class UnitTreeElement {

    private static final String DEFAULT_UNIT_ICON = "Infoman.png";
    private static final String ICON_BASE_PREFIX = "de/seldelia/idm/remote/server/resources/units/";
    private static final String ICON_BASE_SUFFIX = ".png";
    private static final Logger log = Logger.getLogger(UnitTreeElement.class.getName());
    
    private List<UnitTreeElement> children;
    private Object containedObject;
    private String iconBase;

    public UnitTreeElement(Object object) {
        containedObject = object;
    }
    
    public UnitTreeElement(Object object, String iconBase) {
        this(object);
        this.iconBase = iconBase;
    }
    
    public List<UnitTreeElement> getChildren() {
        return children;
    }
    
    public void setChildren(List<UnitTreeElement> children) {
        this.children = children;
    }
    
    public Object getContainedObject() {
        return containedObject;
    }
    
    public String getIconBase() {
        return iconBase;
    }
    
    public void setIconBase(String iconBase) {
        this.iconBase = iconBase;
    }
    
    public static String lookupIconBase(Class clazz, String name, Device.DeviceType deviceType) {
        if (name == null) {
            return findIconForDeviceType(deviceType);
        }
        try {
            int index = name.lastIndexOf(".");
            String iconType = name.substring(index + 1, name.length());
            return NbBundle.getMessage(clazz, iconType);
        } catch (Exception ex) {
            if (log.isLoggable(Level.WARNING)) {
                log.log(Level.WARNING, "No icon with name " + name + " found in Infoman Remote module with Bundle class " + clazz + ". Will return default icon", ex);
            }
            return findIconForDeviceType(deviceType);
        }
    }
   
    /**
     * Finds the icon for a given device type name, by looking for an icon with
     * name = device type name + ".png". If the icon is not found, the default
     * icon for Infoman is returned.
     *
     * @param deviceType device type name
     * @return the icon file name (e.g. Infoman.png)
     */
    private static String findIconForDeviceType(Device.DeviceType deviceType) {
        String iconStr = deviceType.toString() + ICON_BASE_SUFFIX;
        final String iconPath = ICON_BASE_PREFIX + iconStr;
        if (ImageUtilities.loadImage(iconPath) == null) {
            iconStr = DEFAULT_UNIT_ICON;
        }
        return iconStr;
    }
}
