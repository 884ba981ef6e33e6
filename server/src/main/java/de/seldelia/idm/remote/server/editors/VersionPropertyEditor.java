/*
 * Property editor that shows a version value as a drop-down in a NetBeans property sheet instead
 * of a text field. attachEnv registers the editor as its own in-place editor factory, and
 * getInplaceEditor hands out a single InplaceEditorImpl that it creates on first use. That inner
 * editor fills a combo box from the EFMServerManager's supported versions on its first
 * getComponent call. The combo box and the listener list belong to the outer class, so every call
 * on the in-place editor works on the same combo box.
 */
package de.seldelia.idm.remote.server.editors;

import de.seldelia.idm.remote.server.api.EFMServerManager;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.openide.explorer.propertysheet.ExPropertyEditor;
import org.openide.explorer.propertysheet.InplaceEditor;
import org.openide.explorer.propertysheet.PropertyEnv;
import org.openide.explorer.propertysheet.PropertyModel;
import org.openide.util.Lookup;

public class VersionPropertyEditor extends PropertyEditorSupport implements InplaceEditor.Factory, ExPropertyEditor
{
    private final ArrayList<ActionListener> listener = new ArrayList<ActionListener>();
    /**
     * Passed to getSupportedVersions when the combo box is built. Subclasses can change it, but
     * the change only takes effect before the first getComponent call.
     */
    protected boolean includeAutoVersion = true;

    private InplaceEditor editor = null;
    private JComboBox versionsCB = null;

    @Override
    public InplaceEditor getInplaceEditor()
    {
        if (editor == null)
        {
            editor = new InplaceEditorImpl();
        }

        return editor;
    }

    @Override
    public void attachEnv(final PropertyEnv pe)
    {
        pe.registerInplaceEditorFactory(this);
    }

    //~ Inner Classes ----------------------------------------------------------------------------------------------

    private class InplaceEditorImpl implements InplaceEditor
    {
        /**
         * Shadows the outer editor field: inside this class it is the PropertyEditor given to
         * connect, not the in-place editor.
         */
        private PropertyEditor editor;
        private PropertyModel model;
        private String defaultSelection;

        @Override
        public void connect(final PropertyEditor editor, final PropertyEnv env)
        {
            this.editor = editor;
            // Remembered so that reset can put the combo box back to the value the property had
            // when editing began.
            defaultSelection = (String)editor.getValue();
        }

        @Override
        public JComponent getComponent()
        {
            // Built once and then reused, so the version list is read from the manager only the
            // first time. Later calls and later edit sessions get the same items.
            if (versionsCB == null)
            {
                final EFMServerManager sMgr = Lookup.getDefault().lookup(EFMServerManager.class);
                final List<String> versions = sMgr.getSupportedVersions(includeAutoVersion);
                versionsCB = new JComboBox(versions.toArray());
            }

            return versionsCB;
        }

        @Override
        public void clear()
        {
            // The combo box is kept, so the next session reuses it with its current selection
            // until setValue or reset changes it.
            editor = null;
            model = null;
            defaultSelection = null;
        }

        @Override
        public Object getValue()
        {
            return versionsCB.getSelectedItem();
        }

        @Override
        public void setValue(final Object o)
        {
            versionsCB.setSelectedItem(o);
        }

        @Override
        public boolean supportsTextEntry()
        {
            return false;
        }

        @Override
        public void reset()
        {
            versionsCB.setSelectedItem(defaultSelection);
        }

        @Override
        public void addActionListener(final ActionListener al)
        {
            listener.add(al);
        }

        @Override
        public void removeActionListener(final ActionListener al)
        {
            listener.remove(al);
        }

        @Override
        public KeyStroke[] getKeyStrokes()
        {
            return null;
        }

        @Override
        public PropertyEditor getPropertyEditor()
        {
            return editor;
        }

        @Override
        public PropertyModel getPropertyModel()
        {
            return model;
        }

        @Override
        public void setPropertyModel(final PropertyModel pm)
        {
            model = pm;
        }

        @Override
        public boolean isKnownComponent(final Component cmpnt)
        {
            return (cmpnt == versionsCB);
        }
    }
}
