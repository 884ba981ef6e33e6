package de.seldelia.idm.remote.server.api;

import de.seldelia.util.useuser.LicenseBean;
import de.seldelia.util.useuser.LicenseTypeBean;
import de.seldelia.util.useuser.UseUserTreeNodeBean;

import java.util.List;

/**
 * Provides operator CRUD operations to the remote server.
 *
 */
public interface RemoteOperatorAdapter {
    
    public UseUserTreeNodeBean getOperators() throws Exception;

    public UseUserTreeNodeBean getOperatorById(long id) throws Exception;

    public void deleteLicense(int id) throws Exception;

    public void createLicenseForOperator(long id, LicenseBean license) throws Exception;

    public void drawLicense(LicenseBean license) throws Exception;

    public List<LicenseTypeBean> getLicenseTypes() throws Exception;

    public void createOperator(UseUserTreeNodeBean parent, long gid) throws Exception;

    public void deleteOperator(long id) throws Exception;

    public void createOperatorGroup(UseUserTreeNodeBean parent) throws Exception;

    public void deleteOperatorGroup(long id) throws Exception;

    public void editOperator(UseUserTreeNodeBean operator) throws Exception;

    public void editOperatorGroup(UseUserTreeNodeBean group) throws Exception;

    public void insertOperatorIntoGroup(long oid, long gid) throws Exception;

    public void removeOperatorFromGroup(long id, long gid) throws Exception;
}
