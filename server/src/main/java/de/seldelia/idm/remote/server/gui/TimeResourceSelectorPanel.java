/*
 * Swing panel where a user picks a day, a time of day and a time zone for a scheduled update, plus
 * an optional resource: one from a supplied list, or a file upload wrapped into a new
 * DatasyncResourceValue. The constructor seeds the month view and time field from a start instant
 * in the server time zone and fills the zone combo. Every edit of the time text is reparsed into a
 * time-of-day offset in time, which getScheduledUpdateTime adds to the selected date. The resource
 * combo shares resourceCBModel, whose first entry is the no-resource string and, when upload is
 * enabled, whose last entry is the upload string.
 */
package de.seldelia.idm.remote.server.gui;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.infoman.MetaInfoKey;
import de.seldelia.idm.core.gui.navigation.api.Device.DeviceType;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.remote.server.util.ExtendedValue;
import de.seldelia.idm.remote.server.util.telit.TelitFile;
import de.seldelia.idm.software.archive.api.Resource;
import de.seldelia.idm.software.archive.api.Resource.ResourceType;
import de.seldelia.idm.software.archive.api.gui.ResourceSelectorDialog;
import de.seldelia.idm.software.archive.util.ChecksumUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.combobox.ListComboBoxModel;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * This panel provides a configuration panel for scheduling software.
 *
 */
public class TimeResourceSelectorPanel extends javax.swing.JPanel implements DocumentListener, HelpCtx.Provider {

	/**
	 * Shared by the upload flow and the list renderer for info and warning messages.
	 */
	private static final Logger log = Logger.getLogger(TimeResourceSelectorPanel.class.getName());
	/** Multiplier to convert hours to milliseconds. */
	private static final int HOUR_MULTIPLIER = 3600000;
	/** Multiplier to converte minutes to milliseconds. */
	private static final int MINUTES_MULTIPLIER = 60000;
	/** Entry used for representing the state, that no resource was selected. */
	private String noResourceItemName = null;
	/** Entry used for enabling the upload of a new resource */
	private String uploadNewResourceItemName = null;
	/** Model containing all available resources. */
	private final DefaultComboBoxModel resourceCBModel = new DefaultComboBoxModel();
	/** Accepted Resource.ResourceTypes */
	private ResourceType[] acceptedTypes = new ResourceType[]{};
	/** Resource selection optional */
	private boolean resourceSelectionOptional = false;
	/**
	 * Time in milliseconds of the day, which was selected by the user.
	 */
	private long time;
	/**
	 * Only the month view of this picker is put into the layout. The picker object itself still
	 * holds the active time zone and the selected date.
	 */
	private JXDatePicker datePicker = null;
	/**
	 * Chooses the device filter for the resource selector dialog and is the prefix of the
	 * RESOURCE_TYPE metadata built for uploaded files.
	 */
	private DeviceType deviceType;
	/**
	 * Human-readable type text. It is inserted into the bundle messages, compared literally to
	 * choose the help ID and the TYPE metadata, and has its spaces stripped for the RESOURCE_TYPE
	 * metadata.
	 */
	private String resourceType;
	private javax.swing.JPanel datePnl;
	private javax.swing.JLabel errorLbl;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JComboBox resourceCB;
	private javax.swing.JLabel resourceLbl;
	private javax.swing.JPanel resourcePnl;
	private javax.swing.JLabel timeLbl;
	private javax.swing.JPanel timePnl;
	private javax.swing.JTextField timeTF;
	private javax.swing.JLabel timeZoneLbl;
	private javax.swing.JComboBox timeZonesCmbBox;

	/**
	 * Creates a new instance of <code>TimeResourceSelectorPanel</code>.
	 */
	public TimeResourceSelectorPanel(DeviceType type, String resourceType, long time, String serverTimeZoneId) {
		// The two placeholder strings below are plain bundle messages built from resourceType.
		// Other code tells them apart from real resources by their type (not
		// DatasyncResourceValue) and by string equality.
		this.deviceType = type;
		this.resourceType = resourceType;
		this.noResourceItemName = NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.noResource", this.resourceType);
		this.uploadNewResourceItemName = NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.uploadNewResource", this.resourceType);
		TimeZone serverTimeZone = TimeZone.getTimeZone(serverTimeZoneId);

		// Until the last constructor line, time holds an epoch instant. After that it holds only
		// milliseconds since midnight, as parsed from the time field.
		this.time = time;
		if (this.time <= 0) {
			this.time = System.currentTimeMillis();
		}
		// The picker gets the server zone before the date is set, so that its day boundaries are
		// computed in that zone.
		final Date today = new Date(this.time);
		datePicker = new JXDatePicker(today);
		datePicker.setTimeZone(serverTimeZone);
		datePicker.setDate(today);
		datePicker.getMonthView().setSelectionDate(today);
		// Must run after datePicker exists, because initComponents adds the picker's month view to
		// the layout.
		initComponents();

		// Called for its side effect of setting the required-resource label text.
		this.setResourceSelectionOptional(false);
		// The combo is editable, so typed text lives in the editor component. Its focus loss is
		// caught here in addition to the combo's own focus listener, so that a typed zone is
		// committed either way.
		timeZonesCmbBox.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				timeZonesCmbBoxFocusLost(e);
			}
		});
		List<ExtendedValue> timeZoneList = new ArrayList<ExtendedValue>();
		TimeZone clientTimeZone = TimeZone.getDefault();
		// The server zone goes first. If it equals the client zone, the list is cleared again, so
		// that only one entry appears and it carries the local label.
		timeZoneList.add(new ExtendedValue(serverTimeZone, serverTimeZone.getDisplayName() + " (" + NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.serverTimeZone.label") + ")"));
		if (clientTimeZone.equals(serverTimeZone)) {
			timeZoneList.clear();
		}
		timeZoneList.add(new ExtendedValue(clientTimeZone, clientTimeZone.getDisplayName() + " (" + NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.localTimeZone.label") + ")"));

		// Each available zone is keyed by its ID, except that "Etc/" IDs are keyed by their
		// display name. The TreeMap sorts the keys alphabetically, and a key that repeats keeps
		// only the zone put last.
		String[] timeZoneIds = TimeZone.getAvailableIDs();
		TreeMap<String, TimeZone> sortedTimeZones = new TreeMap<String, TimeZone>();
		for (String tzId : timeZoneIds) {
			TimeZone tz = TimeZone.getTimeZone(tzId);
			String tzName = tzId;
			if (tzName.startsWith("Etc/")) {
				tzName = tz.getDisplayName();
			}
			sortedTimeZones.put(tzName, tz);
		}
		Iterator<String> tzNames = sortedTimeZones.keySet().iterator();
		while (tzNames.hasNext()) {
			String tzName = tzNames.next();
			TimeZone tz = sortedTimeZones.get(tzName);
			timeZoneList.add(new ExtendedValue(tz, tzName));
		}
		// Autocomplete is applied after the model is set, so that it completes against the full
		// list: the one or two labelled entries first, then the sorted zones.
		timeZonesCmbBox.setModel(new ListComboBoxModel(timeZoneList));
		AutoCompleteDecorator.decorate(timeZonesCmbBox);
		// Clears the placeholder text that initComponents put into the error label.
		errorLbl.setText("");
		// The initial time text is the start instant's time of day in the server zone. For
		// example, an instant at 14:30:05 server time becomes "14:30:05".
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(serverTimeZone);
		timeTF.setText(sdf.format(today));
		// The listener is added only after the initial text is set, so that this setText does not
		// run a parse.
		this.timeTF.getDocument().addDocumentListener(this);
		// Replaces the epoch value with the offset parsed back from the text. For example,
		// "14:30:05" gives 14*3600000 + 30*60000 + 5*1000 = 52,205,000.
		this.time = parseTime();
	}

	/**
	 * Switches only the label text between the optional and the required wording. Nothing in this
	 * class checks the flag when a resource is read.
	 */
	public void setResourceSelectionOptional(boolean optional) {
		this.resourceSelectionOptional = optional;
		if (this.resourceSelectionOptional) {
			resourceLbl.setText(NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.resourceLbl.optional.text", resourceType));
		} else {
			resourceLbl.setText(NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.resourceLbl.text", resourceType));
		}
	}

	public boolean isResourceSelectionOptional() {
		return resourceSelectionOptional;
	}

	/**
	 * Hides the label and the combo but leaves resourcePnl and its layout gaps in place.
	 */
	public void setResourceSelectionEnabled(boolean enabled) {
		this.resourceLbl.setVisible(enabled);
		this.resourceCB.setVisible(enabled);
	}

	public HelpCtx getHelpCtx() {
		// Exact, case-sensitive match on the type text selects the modem firmware help page. Any
		// other type, including null, gets the generic software update page.
		if ("Telit Modem Firmware".equals(resourceType)) {
			return new HelpCtx("de.seldelia.idm.remote.server.telitModemFirmwareUpdate");
		} else {
			return new HelpCtx("de.seldelia.idm.remote.server.softwareUpdate");
		}

	}

	/**
	 * Get the date for scheduling without the time in milliseconds
	 * @return The selected date
	 */
	public Date getSelectedDate() {
		return datePicker.getMonthView().getSelectionDate();
	}

	/**
	 * Get the scheduling time for the Software scheduling.
	 *
	 * @return The scheduling time
	 */
	public long getScheduledUpdateTime() {
		// Sum of the month view's selected date value and the parsed time-of-day offset. For
		// example, a selected day value D and the text "02:00:00" give D + 7,200,000. This throws
		// if no date is selected, and if the current text fails to parse it uses the last offset
		// that parsed.
		return datePicker.getMonthView().getSelectionDate().getTime() + time;
	}

	/**
	 * Returns the resource type handled by this panel.
	 * @return The handled resource type.
	 */
	public String getResourceType() {
		return this.resourceType;
	}

	/**
	 * Replaces the resources shown in the resource panel with the given ones,
	 * preceded by the "no resource" entry.
	 * @param resources The resources to show.
	 */
	public void addResources(Collection<DatasyncResourceValue> resources) {
		// removeAllElements also drops the upload entry. Its presence is recorded first, and it is
		// re-added at the end so that it stays the last element.
		boolean additionalResourceUpdatesEnabled = isAdditionalResourceUploadEnabled();
		resourceCBModel.removeAllElements();
		resourceCBModel.addElement(noResourceItemName);
		for (DatasyncResourceValue resource : resources) {
			resourceCBModel.addElement(resource);
		}
		if (additionalResourceUpdatesEnabled) {
			setAdditionalResourceUploadEnabled(true);
		}
	}

	/**
	 * Enables/disables the option for adding a new resource via a file upload
	 * @param enabled true to offer the upload entry, false to remove it
	 */
	public void setAdditionalResourceUploadEnabled(boolean enabled) {

		if (enabled) {
			// The index check prevents a second upload entry. If the model is empty, the
			// no-resource entry is added first, so the upload string is never at index 0.
			if (resourceCBModel.getIndexOf(uploadNewResourceItemName) == -1) {
				if(resourceCBModel.getSize() == 0) {
					resourceCBModel.addElement(noResourceItemName);
				}
				resourceCBModel.addElement(uploadNewResourceItemName);
			}
		} else {
			// Removes the upload entry by equality with the placeholder string. It does nothing if
			// the entry is absent.
			resourceCBModel.removeElement(uploadNewResourceItemName);
		}
	}

	/**
	 * Has the possibility for adding new resources via a file upload been enabled?
	 * @return true if its enabled, false otherwise
	 */
	public boolean isAdditionalResourceUploadEnabled() {
		// Lookup uses equals, so a resource whose equals matched the placeholder string would also
		// count. Presence of the entry is the only state that records whether upload is enabled.
		return resourceCBModel.getIndexOf(uploadNewResourceItemName) != -1;
	}

	/**
	 * Define the Resource.ResourceTypes accepted for file uploads
	 * @param acceptedTypes accepted Resource.ResourceTypes
	 */
	public void setAcceptedResourceTypes(ResourceType... acceptedTypes) {
		// The array is stored as given and passed to the resource selector dialog. It is also
		// checked for MODEM_FIRMWARE to decide whether uploaded files are parsed as modem
		// firmware.
		this.acceptedTypes = acceptedTypes;
	}

	/**
	 * Get the current selected resource.
	 * @return The user selected resource.
	 */
	public DatasyncResourceValue getSelectedResource() {
		// Returns null when a placeholder string or nothing is selected, so callers cannot tell
		// "no resource" from "nothing selected".
		DatasyncResourceValue ret = null;
		final Object selected = resourceCB.getSelectedItem();
		if (selected instanceof DatasyncResourceValue) {
			ret = (DatasyncResourceValue) selected;
		}
		return ret;
	}

	/**
	 * Selects the given resource in the combo box. A resource with the same resource name, id and checksum
	 * is regarded to be identical. In this case the combo box will be updated.
	 * @param value The resource to find.
	 */
	public void setSelectedResource(DatasyncResourceValue value) {
		// Finds the first model element of resource type whose name and checksum match
		// (null-tolerant) and whose id matches. If no element matches, the current selection is
		// left unchanged.
		int select = -1;
		for (int i = 0; i < resourceCBModel.getSize(); i++) {
			Object obj = resourceCBModel.getElementAt(i);
			if (obj instanceof DatasyncResourceValue) {
				DatasyncResourceValue v = (DatasyncResourceValue) obj;
				if (ObjectUtils.equals(v.getResourceName(), value.getResourceName()) && v.getResourceId() == value.getResourceId() && ObjectUtils.equals(v.getChecksum(), value.getChecksum())) {
					select = i;
					break;
				}
			}
		}
		if (select != -1) {
			resourceCB.setSelectedIndex(select);
		}
	}

	/**
	 * Splits the time text on ':'. Token 0 is hours (up to 23), token 1 is minutes (up to 59) and
	 * token 2 is seconds (up to 59), each scaled to milliseconds and summed. Fewer tokens are
	 * allowed, so "7" gives 25,200,000 and "7:15" gives 26,100,000. A fourth token throws.
	 * Non-numeric tokens, including the empty first token of ":30", throw NumberFormatException.
	 */
	private long parseTime() throws IllegalArgumentException, NumberFormatException {
		String timeStr = timeTF.getText();
		long parseTime = 0;
		if (!timeStr.isEmpty()) {
			String[] tokens = timeStr.split(":");
			for (int i = 0; i < tokens.length; i++) {
				switch (i) {
					case 0:
						long hours = Long.parseLong(tokens[i]) * HOUR_MULTIPLIER;
						if (hours > (23 * HOUR_MULTIPLIER)) {
							throw new IllegalArgumentException("Exceeded maximum value for hours (23)");
						}
						parseTime += hours;
						break;
					case 1:
						long minutes = Long.parseLong(tokens[i]) * MINUTES_MULTIPLIER;
						if (minutes > (59 * MINUTES_MULTIPLIER)) {
							throw new IllegalArgumentException("Exceeded maximum value for minutes (59)");
						}
						parseTime += minutes;
						break;
					case 2:
						long seconds = Long.parseLong(tokens[i]) * 1000;
						if (seconds > (59 * 1000)) {
							throw new IllegalArgumentException("Exceeded maximum value for seconds (59)");
						}
						parseTime += seconds;
						break;
					default:
						throw new IllegalArgumentException("Wrong format " + timeStr + " must be HH:mm:ss");
				}
			}

		} else {
			// Empty text is not an error: it yields offset 0 (midnight) and clears the error
			// label.
			errorLbl.setText("");
		}
		return parseTime;
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	//GEN-BEGIN:initComponents
	private void initComponents() {

		timePnl = new javax.swing.JPanel();
		timeLbl = new javax.swing.JLabel();
		timeTF = new javax.swing.JTextField();
		errorLbl = new javax.swing.JLabel();
		datePnl = new javax.swing.JPanel();
		jPanel1 = new javax.swing.JPanel();
		timeZonesCmbBox = new javax.swing.JComboBox();
		timeZoneLbl = new javax.swing.JLabel();
		resourcePnl = new javax.swing.JPanel();
		resourceLbl = new javax.swing.JLabel();
		resourceCB = new javax.swing.JComboBox();

		// Stacks the time panel above the resource panel vertically.
		setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.PAGE_AXIS));

		timePnl.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.timePnl.border.title"))); // NOI18N

		timeLbl.setText(org.openide.util.NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.timeLbl.text")); // NOI18N

		timeTF.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				timeTFActionPerformed(evt);
			}
		});

		errorLbl.setForeground(new java.awt.Color(255, 0, 0));
		// This placeholder is overwritten in the constructor and by every parse.
		errorLbl.setText("Error text"); // NOI18N

		datePnl.setMinimumSize(new java.awt.Dimension(20, 20));
		datePnl.setLayout(new java.awt.BorderLayout());

		// Editable, so the user can type a zone name. Autocomplete and timeZoneChanged then
		// resolve the typed text to a list entry.
		timeZonesCmbBox.setEditable(true);
		timeZonesCmbBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				timeZonesCmbBoxItemStateChanged(evt);
			}
		});
		timeZonesCmbBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				timeZonesCmbBoxActionPerformed(evt);
			}
		});
		timeZonesCmbBox.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusLost(java.awt.event.FocusEvent evt) {
				timeZonesCmbBoxFocusLost(evt);
			}
		});

		timeZoneLbl.setText(org.openide.util.NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.timeZoneLbl.text")); // NOI18N

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addComponent(timeZoneLbl)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(timeZonesCmbBox, 0, 573, Short.MAX_VALUE))
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(timeZoneLbl, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(timeZonesCmbBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		datePnl.add(jPanel1, java.awt.BorderLayout.PAGE_END);
		// The month view fills the centre of the date panel, with the time zone row below it.
		datePnl.add(datePicker.getMonthView(), java.awt.BorderLayout.CENTER);

		javax.swing.GroupLayout timePnlLayout = new javax.swing.GroupLayout(timePnl);
		timePnl.setLayout(timePnlLayout);
		timePnlLayout.setHorizontalGroup(
			timePnlLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, timePnlLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(timePnlLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
					.addComponent(datePnl, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 632, Short.MAX_VALUE)
					.addComponent(errorLbl, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(javax.swing.GroupLayout.Alignment.LEADING, timePnlLayout.createSequentialGroup()
						.addComponent(timeLbl)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(timeTF, javax.swing.GroupLayout.PREFERRED_SIZE, 101, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(308, 308, 308)))
				.addContainerGap())
		);
		timePnlLayout.setVerticalGroup(
			timePnlLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(timePnlLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(timePnlLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(timeLbl)
					.addComponent(timeTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(errorLbl)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(datePnl, javax.swing.GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE)
				.addContainerGap())
		);

		add(timePnl);

		resourceLbl.setText(org.openide.util.NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.resourceLbl.text")); // NOI18N

		// The combo uses the shared model, which addResources, the upload methods and the upload
		// flow all change directly.
		resourceCB.setModel(resourceCBModel);
		resourceCB.setRenderer(new ResourceRenderer());
		// The item listener runs the upload flow whenever the upload placeholder becomes selected.
		resourceCB.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				resourceCBItemStateChanged(evt);
			}
		});

		javax.swing.GroupLayout resourcePnlLayout = new javax.swing.GroupLayout(resourcePnl);
		resourcePnl.setLayout(resourcePnlLayout);
		resourcePnlLayout.setHorizontalGroup(
			resourcePnlLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(resourcePnlLayout.createSequentialGroup()
				.addContainerGap(238, Short.MAX_VALUE)
				.addComponent(resourceLbl)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(resourceCB, javax.swing.GroupLayout.PREFERRED_SIZE, 386, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);
		resourcePnlLayout.setVerticalGroup(
			resourcePnlLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(resourcePnlLayout.createSequentialGroup()
				.addGap(5, 5, 5)
				.addGroup(resourcePnlLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(resourceCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(resourceLbl))
				.addContainerGap(16, Short.MAX_VALUE))
		);

		add(resourcePnl);
	}//GEN-END:initComponents

	/**
	 * Applies the zone from the combo selection to the date picker. If the selection is only typed
	 * text and not an ExtendedValue, the first list entry is used instead. The selected date is
	 * read before the zone changes and applied again after, so the chosen day stays selected. With
	 * commit set, the resolved entry is written into the combo, its model and its editor, so that
	 * the typed text is replaced by the entry.
	 */
	private void timeZoneChanged(boolean commit) {
		Object value = null;
		Object selectedItem = timeZonesCmbBox.getSelectedItem();
		if (selectedItem != null && selectedItem instanceof ExtendedValue) {
			value = ((ExtendedValue) selectedItem).getValue();
		} else {
			// This helps for comboboxes with a value, but no index selected, after only a few keys pressed
			selectedItem = timeZonesCmbBox.getItemAt(0);
			if (selectedItem != null && selectedItem instanceof ExtendedValue) {
				value = ((ExtendedValue) selectedItem).getValue();
			}

		}
		if (value != null && value instanceof TimeZone) {
			Date date = datePicker.getMonthView().getSelectionDate();
			datePicker.setTimeZone((TimeZone) value);
			datePicker.setDate(date);
			datePicker.getMonthView().setSelectionDate(date);
			if (commit) {
				// All three are set so the editor text, the combo selection and the model
				// selection agree after a typed value is resolved.
				timeZonesCmbBox.setSelectedItem(selectedItem);
				timeZonesCmbBox.getModel().setSelectedItem(selectedItem);
				timeZonesCmbBox.getEditor().setItem(selectedItem);
			}
		}
	}

	private void timeZonesCmbBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_timeZonesCmbBoxItemStateChanged
		// Item state changes only update the picker and do not write back into the combo.
		timeZoneChanged(false);
	}//GEN-LAST:event_timeZonesCmbBoxItemStateChanged

	private void timeZonesCmbBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_timeZonesCmbBoxActionPerformed
		// Enter in the editor and selection actions commit the resolved entry.
		timeZoneChanged(true);
	}//GEN-LAST:event_timeZonesCmbBoxActionPerformed

	private void timeZonesCmbBoxFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_timeZonesCmbBoxFocusLost
		timeZoneChanged(true);
	}//GEN-LAST:event_timeZonesCmbBoxFocusLost

	private void resourceCBItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_resourceCBItemStateChanged
		// An item change fires once for deselection and once for selection. Only the selection
		// event is handled.
		if (ItemEvent.SELECTED != evt.getStateChange()){
			return;
		}
		Object selected = evt.getItem();
		// Acts only on the upload placeholder. The no-resource string set at the end of this flow
		// fires its own selection event, but it fails this test, so the flow does not recurse.
		if (selected != null && !(selected instanceof DatasyncResourceValue) && selected.toString().equals(uploadNewResourceItemName)) {
			//  User added new resource via file upload
			DeviceType devType = DeviceType.ANY;
			if (deviceType.equals(DeviceType.INFOMAN)) {
				devType = DeviceType.INFOMAN;
			} else if (deviceType.equals(DeviceType.INFOMAN_EFM)) {
				devType = DeviceType.INFOMAN_EFM;
			}
			File file = null;
			ResourceSelectorDialog rsd = new ResourceSelectorDialog(devType, acceptedTypes);
			// A cancelled dialog or a resource without a file leaves file null. The else branch at
			// the end then selects the no-resource entry.
			Resource res = rsd.selectResource(null);
			if (res != null) {
				file = res.getAsFile();
			}
			if (file != null) {
				try {
					TelitFile telitFile = null;

					String resName = res.getName();
					String filename = file.getName();

					// If modem firmware is among the accepted types, the file is parsed as
					// firmware so its product name and version can be added as metadata. When
					// modem firmware is the only accepted type, a parse failure shows an error
					// dialog and is rethrown to the outer catch, which logs it and selects the
					// no-resource entry. If other types are also accepted, the failure is ignored
					// and the file is uploaded without modem metadata.
					if (ArrayUtils.contains(acceptedTypes, ResourceType.MODEM_FIRMWARE)) {
						try {
							telitFile = TelitFile.create(file);
							log.log(Level.INFO, "Selected telit modem firmware for upload: {0} {1} ({2})", new Object[]{telitFile.getpName(), telitFile.getDisplaySwVersion(), telitFile.getSwVer()});
							telitFile.close();
						} catch (Exception ex) {
							if(acceptedTypes.length == 1 && acceptedTypes[0].equals(ResourceType.MODEM_FIRMWARE)) {
								log.log(Level.WARNING, "Parse telit modem firmware update file runs into", ex);
								DialogUtil.showErrorDialog(NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.resource.invalidModemFirmware.msg"), NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.resource.invalidModemFirmware.title"));
								throw ex;
							}
						}
					}
					// First try to read checksum from an existing file on disk.
					// If it's not there, generate SHA1 checksum...
					File checksumFile = new File(file.getAbsolutePath() + ".sha");
					if (!checksumFile.exists()) {
						checksumFile = new File(file.getAbsolutePath() + ".SHA");
					}
					String checksum;
					if (checksumFile.exists()) {
						try {
							String checksumFileContent = FileUtils.readFileToString(checksumFile);
							checksum = StringUtils.split(checksumFileContent)[0].trim();
						} catch (Exception ex) {
							checksum = ChecksumUtil.generateSHA1Checksum(file);
						}
					} else {
						checksum = ChecksumUtil.generateSHA1Checksum(file);
					}

					//  Pop up dialog asking user for resource name
					DialogUtil.InputLine inputLine = new DialogUtil.InputLine(NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.resourceNameDialog.msg"), NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.resourceNameDialog.title"), NotifyDescriptor.OK_CANCEL_OPTION, NotifyDescriptor.QUESTION_MESSAGE);
					// The name dialog is prefilled with the name of the resource chosen in the
					// selector dialog. Cancelling selects the no-resource entry, and nothing is
					// added.
					inputLine.setInputText(resName);
					Object ret = DialogUtil.showDialogDescriptor(inputLine);
					if(DialogUtil.OK_OPTION.equals(ret)) {
						String resourceName = inputLine.getInputText();
						// The RESOURCE_TYPE value is the device type name followed by resourceType
						// with its spaces removed. For example, a type text "Modem Firmware"
						// becomes "<device>ModemFirmware". INFOMAN is the prefix when deviceType
						// is null.
						String resType = StringUtils.remove(resourceType, " ");
						String deviceResourceType = DeviceType.INFOMAN.toString() + resType;
						if (deviceType != null) {
							deviceResourceType = deviceType.toString() + resType;
						}

						DatasyncResourceValue value = new DatasyncResourceValue();
						// Id 0 is set for an upload built here. It is part of the match used by
						// setSelectedResource.
						value.setResourceId(0);
						// The whole file is read into memory and carried in the value.
						value.setResource(FileUtils.readFileToByteArray(file));
						value.setChecksum(checksum);
						value.setResourceName(resourceName);
						value.setValidFrom(System.currentTimeMillis());
						DatasyncMetainfoValue descriptionMeta = new DatasyncMetainfoValue();
						descriptionMeta.setKey(MetaInfoKey.DESCRIPTION.toString());
						descriptionMeta.setValue(resourceName);
						value.addMetaInfoValue(descriptionMeta);
						DatasyncMetainfoValue checksumMeta = new DatasyncMetainfoValue();
						checksumMeta.setKey(MetaInfoKey.CHECKSUM.toString());
						checksumMeta.setValue(checksum);
						value.addMetaInfoValue(checksumMeta);
						DatasyncMetainfoValue checksumTypeMeta = new DatasyncMetainfoValue();
						checksumTypeMeta.setKey(MetaInfoKey.CHECKSUM_TYPE.toString());
						checksumTypeMeta.setValue("SHA1");
						value.addMetaInfoValue(checksumTypeMeta);
						DatasyncMetainfoValue contentTypeMeta = new DatasyncMetainfoValue();
						contentTypeMeta.setKey(MetaInfoKey.CONTENT_TYPE.toString());
						contentTypeMeta.setValue("application/octet-stream");
						value.addMetaInfoValue(contentTypeMeta);
						DatasyncMetainfoValue fileNameMeta = new DatasyncMetainfoValue();
						fileNameMeta.setKey(MetaInfoKey.FILE_NAME.toString());
						fileNameMeta.setValue(filename);
						value.addMetaInfoValue(fileNameMeta);
						DatasyncMetainfoValue resourceTypeMeta = new DatasyncMetainfoValue();
						resourceTypeMeta.setKey(MetaInfoKey.RESOURCE_TYPE.toString());
						resourceTypeMeta.setValue(deviceResourceType);
						value.addMetaInfoValue(resourceTypeMeta);
						// TYPE metadata is set only when the type text is exactly "Software" and
						// the device type is null or INFOMAN.
						if ((deviceType == null || deviceType.equals(DeviceType.INFOMAN)) && resourceType != null && resourceType.equals("Software")) {
							// Set TYPE meta info only for base INFOMAN devices and Software resources
							DatasyncMetainfoValue typeMeta = new DatasyncMetainfoValue();
							typeMeta.setKey(MetaInfoKey.TYPE.toString());
							typeMeta.setValue("INFOMAN_SOFTWARE");
							value.addMetaInfoValue(typeMeta);
						}

						if (telitFile != null) {
							DatasyncMetainfoValue modemTypeMeta = new DatasyncMetainfoValue();
							modemTypeMeta.setKey(MetaInfoKey.MODEM_TYPE.toString());
							modemTypeMeta.setValue(telitFile.getpName());
							value.addMetaInfoValue(modemTypeMeta);
							DatasyncMetainfoValue modemFirmwareVersionMeta = new DatasyncMetainfoValue();
							modemFirmwareVersionMeta.setKey(MetaInfoKey.MODEM_FIRMWARE_VERSION.toString());
							modemFirmwareVersionMeta.setValue(telitFile.getDisplaySwVersion());
							value.addMetaInfoValue(modemFirmwareVersionMeta);
						}

						// While upload is enabled, the upload entry is the last element, so the
						// new value goes just before it and the upload entry stays last. The value
						// is then selected, which fires a selection event for a resource, and this
						// handler ignores it.
						if (isAdditionalResourceUploadEnabled()) {
							int index = resourceCBModel.getSize() - 1;
							resourceCBModel.insertElementAt(value, index);
							resourceCBModel.setSelectedItem(value);
						} else {
							resourceCBModel.addElement(value);
							resourceCBModel.setSelectedItem(value);
						}
					} else {
						resourceCB.setSelectedItem(noResourceItemName);
					}
				} catch (Exception ex) {
					// Any failure while building the value, including a rethrown firmware parse
					// error, is logged and the selection falls back to the no-resource entry.
					log.log(Level.WARNING, "Could not add selected file (" + file.getAbsolutePath() + ") as Datasync resource", ex);
					resourceCB.setSelectedItem(noResourceItemName);
				}
			} else {
				resourceCB.setSelectedItem(noResourceItemName);
			}
		}
	}//GEN-LAST:event_resourceCBItemStateChanged

	private void timeTFActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_timeTFActionPerformed
	}//GEN-LAST:event_timeTFActionPerformed

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void insertUpdate(DocumentEvent e) {
		handleDocumentEvent(e);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void removeUpdate(DocumentEvent e) {
		handleDocumentEvent(e);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
		handleDocumentEvent(e);
	}

	/**
	 * All three document callbacks reparse the whole text. On success the offset is stored and the
	 * error label is cleared. On failure the error message is shown and time keeps the last valid
	 * offset.
	 */
	private void handleDocumentEvent(DocumentEvent e) {
		try {
			time = parseTime();
			errorLbl.setText("");
		} catch (Exception ex) {
			errorLbl.setText(NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.error.timeParse"));
		}
	}

	/**
	 * Renders resource values as "resource name (file name)". Placeholder strings and other values
	 * keep the default rendering.
	 */
	private class ResourceRenderer extends DefaultListCellRenderer {

		public ResourceRenderer() {
			super();
			this.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
			this.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof DatasyncResourceValue) {
				// Starts with the bundle's unknown-file-name text. Each metadata entry whose key
				// equals FILE_NAME, ignoring case, replaces it, so the last one found wins. A null
				// value becomes an empty name.
				String filename = NbBundle.getMessage(TimeResourceSelectorPanel.class, "TimeResourceSelectorPanel.unknownFilename.text");
				DatasyncResourceValue datasyncResource = (DatasyncResourceValue) value;
				List<DatasyncMetainfoValue> metaValues = datasyncResource.getMetainfos();
				if (metaValues != null) {
					for (DatasyncMetainfoValue val : metaValues) {
						if (val.getKey().equalsIgnoreCase(MetaInfoKey.FILE_NAME.toString())) {
							Object v = val.getValue();
							if (v == null) {
								v = "";
							}
							filename = v.toString();
						}
					}
				}
				String label = datasyncResource.getResourceName() + " (" + filename + ")";
				// The label is written into whichever text-bearing component the default renderer
				// returned. If the component is neither a TextComponent nor a JLabel, a new JLabel
				// with the label is returned instead, and the selection colours the default
				// renderer applied are not carried over.
				if (comp instanceof TextComponent) {
					TextComponent tc = (TextComponent) comp;
					tc.setText(label);
				} else if (comp instanceof JLabel) {
					JLabel lbl = (JLabel) comp;
					lbl.setText(label);
				} else {
					log.log(Level.WARNING, "DefaultListCellRenderer returned neither a TextComponent nor a JLabel, can not handle {0}", comp.toString());
					comp = new JLabel(label);
				}
			}
			return comp;
		}
	}
}
