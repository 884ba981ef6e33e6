package de.seldelia.idm.core.gui.navigation.api;

/**
 * The capabilities that a {@link Server} can have:

 <br/><b>Server (Local) Configuration for the Plugin</b>
 <ul>
 <li>{@link EDIT_CONFIGURATION}: Has the ability to edit server configuration</li>
 </ul>
 * <b>Software Management</b>
 * <ul>
 * <li>{@link ADD_SOFTWARE}: Has the ability to add software to the server</li>
 * <li>{@link EDIT_SOFTWARE}: Has the ability to edit software details</li>
 * <li>{@link REMOVE_SOFTWARE}: Has the ability to remove software from the server</li>
 * <li>{@link UPDATE_SOFTWARE_FOR_DEVICE}: Has the ability to update all software for one unit (case-by-case)</li>
 * <li>{@link ZERO_CONF}: Has the ability for handling zero conf messages</li>
 * </ul>
 * <b>Task Management</b>
 * <ul>
 * <li>{@link TASK_OVERVIEW}: Has the ability to show an overview of tasks</li>
 * <li>{@link CANCEL_TASK}: Has the ability to Cancel a running task</li>
 * <li>{@link EDIT_TASK}: Has the ability to call the extended properties details dialog for a task (retry, move to a
 * different queue, etc.)</li>
 * <li>{@link UPLOAD_RESOURCE}: Has the ability to upload a resource to the server</li>
 * <li>{@link CREATE_BATCH_TASK} Has the ability to Create a Batch-Task</li>
 * </ul>
 * <b>Resource Management</b>
 * <ul>
 * <li>{@link RESOURCE_OVERVIEW}: Has the ability to show an overview of resources (uploaded files and thereby made
 * available for software updates)</li>
 * </ul>
 * <b>Unit Management</b>
 * <ul>
 * <li>{@link UNIT_OVERVIEW}: Show all units in table</li>
 * <li>{@link USEUSER_VALIDATION}: Allows validating USEmail Address and Phone Number (isValidated)</li>
 * </ul>
 * <br/><b>Statistics</b>
 * <ul>
 * <li>{@link MAPPING}: Shows all Services and Configuration</li>
 * </ul>
 * <ul>
 * <li>{@link ROUTING}: Shows all (missed) Routings</li>
 * </ul>
 * <ul>
 * <li>{@link OPERATOR_OVERVIEW}: Shows all current connected Operators</li>
 * </ul>
 *
 * <br/><b>Software Configuration</b>
 * <ul>
 * <li>{@link SOFTWARE_OVERVIEW}: Display all Software and Versions including Variants</li>
 * </ul>
 *
 * <br/><b>InfoMan Configuration</b>
 * <ul>
 * <li>{@link MANAGE_INFOMAN_CALLBACK}: Handles the available callback urls for a server</li>
 * <li>{@link INFOMAN_STATUS_PAGE}</li>
 * </ul>
 *
 * <br/><b>Map INTERACTION (Edit, Viewing, etc.)</b>
 * <ul>
 * <li>{@link MAP_DATA}: Show the MapTopComponent</li>
 * <li>{@link MAP_REPLAY}: A chooser textfield in which Units are filing the TopComponent with GPS-replaying Positions</li>
 * <li>{@link MAP_AREAS}: Has the ability of handling available AreaGrid's by a server</li>
 * <li>{@link MAP_CONFIGURATION}: Has the ability of Map Configuration standalone or in addition of InfoMan Configuration</li>
 * <li>{@link WAY_PATH}: Has the ability of editing WayPaths/WayPoints case-by-case and show them in MapTopComponent</li>
 * </ul>
 * NOT_INSTALLED_POSITIONS: Identifies if a server has or does not have non-installed position detection enabled
 */
public enum Capability {
    /**
     * Grouping follows the class javadoc. New constants go at the end: reordering changes
     * ordinal() and compareTo(), and with them the iteration order of any EnumSet or EnumMap of
     * capabilities.
     */
    EDIT_CONFIGURATION,
    // Software
    ADD_SOFTWARE,
    EDIT_SOFTWARE,
    REMOVE_SOFTWARE,
    UPDATE_SOFTWARE_FOR_DEVICE, // all software for one unit
    ZERO_CONF, // handle zero conf messages
    // Tasks
    TASK_OVERVIEW,
    CANCEL_TASK,
    EDIT_TASK, // call the extended properties details dialog for a task (retry, move to a different queue, etc.)
    UPLOAD_RESOURCE, // upload a resource to the server
    CREATE_BATCH_TASK,
    // Resources
    RESOURCE_OVERVIEW, // uploaded files
    // Units
    UNIT_OVERVIEW, // Show all units in table
    // Statistics
    MAPPING,
    ROUTING,
    OPERATOR_OVERVIEW,
    // Software-Configuration
    SOFTWARE_OVERVIEW, // Shows all software and versions
    // InfoMan
    MANAGE_INFOMAN_CALLBACK,
    INFOMAN_STATUS_PAGE,
    // Map
    MAP_DATA, // show the MapTopComponent
    MAP_REPLAY, // a chooser textfield in which the MapTopComponent is filed with GPS-replaying positions
    MAP_AREAS, // handle available AreaGrids by the server
    MAP_CONFIGURATION,
    WAY_PATH, // editing WayPaths/WayPoints case-by-case and showing them in the MapTopComponent
    /**
     * This and the next entry describe a server-side feature being enabled, not a view or editing
     * function.
     */
    NOT_INSTALLED_POSITIONS, // identifies if a server has or does not have non-installed position detection enabled
    /**
     * The class javadoc lists this under Unit Management even though it is declared after the map
     * entries.
     */
    USEUSER_VALIDATION, // identifies if a server has or does not have USEmail and/or UseSMS validation enabled
    /**
     * The class javadoc does not list this constant.
     */
    INFOMANEFM_CONFIG_UPDATE // upload / download infoman properties from to server
}
