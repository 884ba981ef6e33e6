/*
 * Manages operators (use users), operator groups and licenses for one EFMServer4_6. Every method
 * except validateUseUser forwards a single call to the server's use-user web service.
 * validateUseUser lets the server validate a new or edited operator when the server reports the
 * USEUSER_VALIDATION capability. Otherwise it fetches the whole operator tree and searches it
 * locally for a clashing name, personnel number or key. Either way the short result code is turned
 * into a localized message by getUseUserMessage, and null means no clash.
 */
package de.seldelia.idm.remote.server.efm4_6.impl;

import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.remote.server.api.RemoteOperatorAdapter;
import de.seldelia.util.useuser.LicenseBean;
import de.seldelia.util.useuser.LicenseTypeBean;
import de.seldelia.util.useuser.UseUserTreeNodeBean;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class RemoteOperatorAdapterImpl implements RemoteOperatorAdapter {

    private static final Logger log = Logger.getLogger(RemoteOperatorAdapterImpl.class.getName());
    
    /**
     * Supplies both the web service and the capability list; the web service is fetched from it on
     * every operation rather than kept in this class.
     */
    private EFMServer4_6 server;
    
    public RemoteOperatorAdapterImpl(EFMServer4_6 server) {
        this.server = server;
    }
    
    @Override
    public UseUserTreeNodeBean getOperators() throws Exception {
        return server.getUseUserWebService().getAllUseUsers();
    }

    @Override
    public UseUserTreeNodeBean getOperatorById(long operatorId) throws Exception {
        return server.getUseUserWebService().getUseUserById(operatorId);
    }

    @Override
    public void deleteLicense(int licenseId) throws Exception {
        server.getUseUserWebService().deleteLicense(licenseId);
    }

    @Override
    public void createLicenseForOperator(long useUserId, LicenseBean licenseBean) throws Exception {
        server.getUseUserWebService().createLicenseForUseUser(useUserId, licenseBean);
    }

    @Override
    public void drawLicense(LicenseBean license) throws Exception {
        // Withdrawing a license does not delete it: the bean is marked revoked and sent back as an
        // update, so the caller's object is changed as well.
        license.setRevoked(true);
        server.getUseUserWebService().updateLicense(license);
    }

    @Override
    public List<LicenseTypeBean> getLicenseTypes() throws Exception {
        return server.getUseUserWebService().getLicenseTypes();
        
    }

    @Override
    public void createOperator(UseUserTreeNodeBean useUser, long useUserGroupId) throws Exception {
        server.getUseUserWebService().createUseUser(useUser, useUserGroupId);
    }
    
    @Override
    public void deleteOperator(long operatorId) throws Exception {
        server.getUseUserWebService().deleteUseUser(operatorId);
    }  
    
    @Override
    public void createOperatorGroup(UseUserTreeNodeBean useUserGroup) throws Exception {
        server.getUseUserWebService().createUseUserGroup(useUserGroup);
    }

    @Override
    public void deleteOperatorGroup(long useUserGroupId) throws Exception {
        server.getUseUserWebService().deleteUseGroup(useUserGroupId);
    }

    @Override
    public void editOperator(UseUserTreeNodeBean useUser) throws Exception {
        server.getUseUserWebService().updateUseUser(useUser);
    }
    
    @Override
    public void editOperatorGroup(UseUserTreeNodeBean useUserGroup) throws Exception {
        server.getUseUserWebService().updateUseGroup(useUserGroup);
    }
    
    @Override
    public void insertOperatorIntoGroup(long useUserId, long groupId) throws Exception {
        server.getUseUserWebService().setUseUserIntoGroup(useUserId, groupId);
    }
    
    @Override
    public void removeOperatorFromGroup(long useUserId, long groupId) throws Exception {
        server.getUseUserWebService().deleteUseUserFromGroup(useUserId, groupId);
    }

    @Override
    public String validateUseUser(UseUserTreeNodeBean useUser, boolean update) throws Exception {
        String result;
    	// A null capability collection counts as lacking the capability, so such servers fall back
    	// to the local tree search.
    	if (isCapabilityFullfilled(server.getCapabilities())) {
			result = server.getUseUserWebService().validateUseUser(useUser, update);
		} else {
	        // The fallback compares against a full snapshot of the operator tree, fetched for this
	        // one check.
	        UseUserTreeNodeBean node = server.getUseUserWebService().getAllUseUsers();
	        result = validate(node, useUser, update);
		}
        result = getUseUserMessage(result, useUser);
        return result;
    }

    /**
     * Maps a validation code to a localized text from the bundle found through
     * RemoteMapAdapterImpl's package, and appends the clashing value from the checked operator.
     * For example, "key" becomes the DUPLICATED_USE_USER_KEY text followed by a space and the key
     * id. Null stays null, meaning valid, and any unrecognised code gives the UNKNOWN text.
     */
    private String getUseUserMessage(String message, UseUserTreeNodeBean node) {
        if (message == null) {
            return null;
        }
        if ("name".equals(message)) {
            return NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteOperatorAdapterImpl.DUPLICATED_NAME") + " " + node.getName();
        } else if ("personalNumber".equals(message)) {
            return NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteOperatorAdapterImpl.DUPLICATED_PERS_NUMBER") + " " + node.getPersonnelNo();
        } else if ("personalNumberDeleted".equals(message)) {
            return NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteOperatorAdapterImpl.DUPLICATED_PERS_NUMBER_DELETED") + " " + node.getPersonnelNo();
        } else if ("key".equals(message)) {
            return NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteOperatorAdapterImpl.DUPLICATED_USE_USER_KEY") + " " + node.getKeyId();
        } else if ("keyDeleted".equals(message)) {
            return NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteOperatorAdapterImpl.DUPLICATED_USE_USER_KEY_DELETED") + " " + node.getKeyId();
        } else if ("keyName".equals(message)) {
            return NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteOperatorAdapterImpl.DUPLICATED_KEY_AND_NAME") + " " + node.getName() + " " + node.getKeyId();
        } else if ("keyNameDeleted".equals(message)) {
            return NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteOperatorAdapterImpl.DUPLICATED_KEY_AND_NAME_DELETED") + " " + node.getName() + " " + node.getKeyId();
        }
        return NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteOperatorAdapterImpl.UNKNOWN");
    }

	private boolean isCapabilityFullfilled(Collection<Capability> capabilities) {
		return capabilities != null && capabilities.contains(Capability.USEUSER_VALIDATION);
	}

	// Validation Methods for servers without use user validation capability -------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------

    private String validate(UseUserTreeNodeBean node, UseUserTreeNodeBean check, boolean update) {
        // Depth-first search that returns the first clash code found. A node with null or empty
        // children is treated as a leaf and compared, so an empty group is compared like an
        // operator. A group that has children is never compared itself.
        if (node == null) {
            return null;
        }
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            for (UseUserTreeNodeBean child : node.getChildren()) {
                String res = validate(child, check, update);
                if (res != null) {
                    return res;
                }
            }
            return null;
        } else {
            return compare(node, check, update);
        }
    }

    private String compare(UseUserTreeNodeBean node1, UseUserTreeNodeBean node2, boolean update) {
        // On an update the edited operator is already in the tree under its own id, so that entry
        // is skipped to avoid reporting a clash with itself.
        if (update && node1.getId() == node2.getId()) {
            return null;
        }
        // Checks run in the order name, personnel number, key, so a node matching on several
        // fields reports only "name". A null field on the tree node never matches. This path never
        // yields the keyName or Deleted codes.
        if (node1.getName() != null && node1.getName().equals(node2.getName())) {
            return "name";
        }
        if (node1.getPersonnelNo() != null && node1.getPersonnelNo().equals(node2.getPersonnelNo())) {
            return "personalNumber";
        }
        if (node1.getKeyId() != null && node1.getKeyId().equals(node2.getKeyId())) {
            return "key";
        }
        return null;
    }
}
