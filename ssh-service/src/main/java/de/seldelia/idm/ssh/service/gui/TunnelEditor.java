/*
 * Edits a collection-valued property in the NetBeans property sheet. The value shows as a count of
 * declared tunnels, typed text is ignored, and editing goes through a TunnelEditorPanel built on
 * first request, which gets the property environment and this editor.
 */
package de.seldelia.idm.ssh.service.gui;

import de.seldelia.idm.ssh.service.gui.impl.TunnelEditorPanel;

import java.awt.Component;
import java.beans.PropertyEditorSupport;
import java.util.Collection;

import org.openide.explorer.propertysheet.ExPropertyEditor;
import org.openide.explorer.propertysheet.PropertyEnv;
import org.openide.util.NbBundle;

public class TunnelEditor extends PropertyEditorSupport implements ExPropertyEditor {
    private PropertyEnv env;
    private TunnelEditorPanel panel;
    private Collection values;
    
    @Override
    public Object getValue() {
        return values;
    }

    @Override
    public void setValue(Object value) {
        this.values = (Collection) value;
        // The collection is always kept, but the superclass, which notifies listeners, only gets
        // it once attachEnv has supplied an environment in the valid state; before that no change
        // event fires.
        if (env != null && env.getState().equals(PropertyEnv.STATE_VALID)) {
            super.setValue(value);
        }
    }
    //
    // Custom Property Editors
    //

    @Override
    public Component getCustomEditor() {
        // Built only once, so values set after this point are not copied into the panel here.
        if (panel == null) {
            panel = new TunnelEditorPanel(env, this);
            //transfer current values to the editor panel
            if (values != null) {
                panel.setValues(values);
            }
        }
        return panel;
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public String getAsText() {
        String result = "";
        if (values != null) {
        	result = NbBundle.getMessage(TunnelEditor.class, "tunnel.editor.declaredTunnels", values.size());
        }
        return result;
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // no text input; tunnels are edited via the custom editor
    }

    public void attachEnv(PropertyEnv env) {
        this.env = env;
    }
}
