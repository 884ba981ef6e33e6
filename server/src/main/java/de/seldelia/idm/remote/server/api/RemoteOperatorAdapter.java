package de.seldelia.idm.remote.server.api;

import de.seldelia.util.useuser.LicenseBean;
import de.seldelia.util.useuser.LicenseTypeBean;
import de.seldelia.util.useuser.UseUserTreeNodeBean;

import java.util.List;

/**
 * Provides operator CRUD operations to the remote server.
 *
 * 
 * Remote Adapter for Operator database-object (see {@link UseUserTreeNodeBean})
 * 
 * @see UseUserTreeNodeBean
 * @see LicenseTypeBean
 * @see LicenseBean
 * 
 */
public interface RemoteOperatorAdapter {

	/**
	 * 
	 * Gets all operators remotely
	 * 
	 * @return	operators
	 * @throws Exception
	 */
	UseUserTreeNodeBean getOperators() throws Exception;
	
	/**
	 * 
	 * Gets operator with id remotely
	 * 
	 * @param id id
	 * @return Operator with id
	 * @throws Exception
	 */
	UseUserTreeNodeBean getOperatorById(long id) throws Exception;
	
	/**
	 * 
	 * Deletes a license remotely
	 * 
	 * @param licenceId id of licence to delete
	 * @throws Exception
	 */
	void deleteLicense(int licenceId) throws Exception;
	
	/**
	 * 
	 * Creates a license for a operator with id remotely
	 * 
	 * @param operatorId id
	 * @param licence license to create with bean
	 * @throws Exception
	 */
	void createLicenseForOperator(long operatorId, LicenseBean licence) throws Exception;
	
	/**
	 * 
	 * saves (changed) licence remotely
	 * 
	 * @param licence to save
	 * @throws Exception
	 */
	void drawLicense(LicenseBean licence) throws Exception;
	
	/**
	 * 
	 * Gets available licence types remotely
	 * 
	 * @return available licence types
	 * @throws Exception
	 */
	List<LicenseTypeBean> getLicenseTypes() throws Exception;
	
	/**
	 * 
	 * Creates operator by Operator object in the given group
	 * 
	 * @param operator Operator to create
	 * @param groupId id of group
	 * @throws Exception
	 */
	void createOperator(UseUserTreeNodeBean operator, long groupId) throws Exception;
	
	/**
	 * 
	 * Delete operator remote by id
	 * 
	 * @param operatorId id of Operator
	 * @throws Exception
	 */
	void deleteOperator(long operatorId) throws Exception;
	
	/**
	 * 
	 * Creates group by Operator Group object
	 * 
	 * @param group OperatorGroup to create
	 * @throws Exception
	 */
	void createOperatorGroup(UseUserTreeNodeBean group) throws Exception;
	
	/**
	 * 
	 * Delete Group by its id
	 * 
	 * @param groupId id of Group
	 * @throws Exception
	 */
	void deleteOperatorGroup(long groupId) throws Exception;
	
	/**
	 * 
	 * Edit Operator, regarding its parent, children, licences
	 * 
	 * @param operator to edit
	 * @throws Exception
	 */
	void editOperator(UseUserTreeNodeBean operator) throws Exception;
	
	/**
	 * 
	 * Edit Group, regarding its parent, children
	 * 
	 * @param group to edit
	 * @throws Exception
	 */
	void editOperatorGroup(UseUserTreeNodeBean group) throws Exception;
	
	/**
	 * 
	 * Inserts an operator into a group
	 * 
	 * @param operatorId id of operator to insert
	 * @param groupId id of group where operator will be placed
	 * @throws Exception
	 */
	void insertOperatorIntoGroup(long operatorId, long groupId) throws Exception;
	
	/**
	 * 
	 * Removes an operator from a group
	 * 
	 * @param operatorId id of operator to remove
	 * @param groupId id of group where operator has to be removed
	 * @throws Exception
	 */
	void removeOperatorFromGroup(long operatorId, long groupId) throws Exception;
	
	/**
	 * 
	 * Validate remotely a use user
	 * 
	 * @param useUser to validate
	 * @param create or update?
	 * @return validation result
	 * @throws Exception
	 */
	String validateUseUser(UseUserTreeNodeBean useUser, boolean create) throws Exception;
}
