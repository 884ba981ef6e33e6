/* Stand-in for the operators ("use users") an EFM server keeps: the operator groups, the operators
 * with their group memberships and licences, and the operators deleted (the validation looks at
 * them too). */
package standin.efm;

import de.seldelia.util.useuser.LicenseBean;
import de.seldelia.util.useuser.UseUserTreeNodeBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Operators may be in several groups or in none. Groups, operators and licences share one id
 * counter.
 */
public class Operators {

    private long ids = 100;
    private final Map<Long, UseUserTreeNodeBean> groups = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> members = new LinkedHashMap<>();
    private final Map<Long, UseUserTreeNodeBean> operators = new LinkedHashMap<>();
    private final List<UseUserTreeNodeBean> deleted = new ArrayList<>();
    private final Map<Integer, LicenseBean> licences = new LinkedHashMap<>();
    private final Map<Integer, Long> licensees = new LinkedHashMap<>();

    /** Two groups with three operators, and one operator in no group yet. */
    Operators() {
        long drivers = createGroup(bean("Apron drivers", null, null));
        long mechanics = createGroup(bean("Mechanics", null, null));
        create(bean("Anna Berg", "1001", "K-1001"), drivers);
        create(bean("Jonas Kurz", "1002", "K-1002"), drivers);
        create(bean("Karl Wendt", "2001", "K-2001"), mechanics);
        create(bean("Eva Neu", "3001", "K-3001"), 0);
    }

    private static UseUserTreeNodeBean bean(String name, String personnelNo, String keyId) {
        UseUserTreeNodeBean bean = new UseUserTreeNodeBean();
        bean.setName(name);
        bean.setPersonnelNo(personnelNo);
        bean.setKeyId(keyId);
        return bean;
    }

    private static UseUserTreeNodeBean copy(UseUserTreeNodeBean from) {
        UseUserTreeNodeBean bean = bean(from.getName(), from.getPersonnelNo(), from.getKeyId());
        bean.setId(from.getId());
        bean.setBasic(from.isBasic());
        bean.setDesc(from.getDesc());
        bean.setMechanic(from.isMechanic());
        return bean;
    }

    /** The operator tree: the groups with their operators, then the operators in no group. */
    synchronized UseUserTreeNodeBean tree() {
        UseUserTreeNodeBean root = bean("Operators", null, null);
        List<UseUserTreeNodeBean> children = new ArrayList<>();
        Set<Long> grouped = new LinkedHashSet<>();
        for (UseUserTreeNodeBean group : groups.values()) {
            children.add(group(group.getId()));
            grouped.addAll(members.get(group.getId()));
        }
        for (UseUserTreeNodeBean operator : operators.values()) {
            if (!grouped.contains(operator.getId())) {
                children.add(copy(operator));
            }
        }
        root.setChildren(children);
        return root;
    }

    private UseUserTreeNodeBean group(long groupId) {
        UseUserTreeNodeBean group = copy(groups.get(groupId));
        List<UseUserTreeNodeBean> children = new ArrayList<>();
        for (long operatorId : members.get(groupId)) {
            children.add(copy(operators.get(operatorId)));
        }
        group.setChildren(children);
        return group;
    }

    /** An operator, or a group with its operators. */
    synchronized UseUserTreeNodeBean get(long id) {
        if (groups.containsKey(id)) {
            return group(id);
        }
        return copy(operator(id));
    }

    private UseUserTreeNodeBean operator(long id) {
        UseUserTreeNodeBean operator = operators.get(id);
        if (operator == null) {
            throw new NoSuchElementException("no operator " + id);
        }
        return operator;
    }

    private Set<Long> members(long groupId) {
        Set<Long> found = members.get(groupId);
        if (found == null) {
            throw new NoSuchElementException("no operator group " + groupId);
        }
        return found;
    }

    private static long store(UseUserTreeNodeBean bean, long id, boolean basic, Map<Long, UseUserTreeNodeBean> into) {
        UseUserTreeNodeBean stored = copy(bean);
        stored.setId(id);
        stored.setBasic(basic);
        into.put(id, stored);
        return id;
    }

    /** Adds the operator, to the group of that id if there is one; answers its id. */
    synchronized long create(UseUserTreeNodeBean operator, long groupId) {
        long id = store(operator, ids++, true, operators);
        if (members.containsKey(groupId)) {
            members.get(groupId).add(id);
        }
        return id;
    }

    synchronized void update(UseUserTreeNodeBean operator) {
        store(operator, operator(operator.getId()).getId(), true, operators);
    }

    synchronized void delete(long operatorId) {
        deleted.add(operators.remove(operator(operatorId).getId()));
        for (Set<Long> group : members.values()) {
            group.remove(operatorId);
        }
    }

    synchronized long createGroup(UseUserTreeNodeBean group) {
        long id = store(group, ids++, false, groups);
        members.put(id, new LinkedHashSet<>());
        return id;
    }

    synchronized void updateGroup(UseUserTreeNodeBean group) {
        members(group.getId());
        store(group, group.getId(), false, groups);
    }

    /** The operators of the group stay, in their other groups or in none. */
    synchronized void deleteGroup(long groupId) {
        members(groupId);
        members.remove(groupId);
        groups.remove(groupId);
    }

    synchronized void join(long operatorId, long groupId) {
        operator(operatorId);
        members(groupId).add(operatorId);
    }

    synchronized void leave(long operatorId, long groupId) {
        operator(operatorId);
        members(groupId).remove(operatorId);
    }

    /**
     * @param update whether the operator is a changed one (then it is not compared with itself)
     * @return null if no other operator has its name, personnel number or key; else what clashes
     *         (name, personalNumber, key, keyName, with "Deleted" appended for a deleted operator)
     */
    synchronized String validate(UseUserTreeNodeBean operator, boolean update) {
        for (UseUserTreeNodeBean other : operators.values()) {
            String clash = clash(other, operator, "");
            if (clash != null && !(update && other.getId() == operator.getId())) {
                return clash;
            }
        }
        for (UseUserTreeNodeBean other : deleted) {
            String clash = clash(other, operator, "Deleted");
            if (clash != null && !clash.equals("nameDeleted")) {
                return clash;
            }
        }
        return null;
    }

    private static String clash(UseUserTreeNodeBean one, UseUserTreeNodeBean other, String suffix) {
        boolean name = one.getName() != null && Objects.equals(one.getName(), other.getName());
        boolean key = one.getKeyId() != null && Objects.equals(one.getKeyId(), other.getKeyId());
        if (name && key) {
            return "keyName" + suffix;
        } else if (one.getPersonnelNo() != null && Objects.equals(one.getPersonnelNo(), other.getPersonnelNo())) {
            return "personalNumber" + suffix;
        } else if (key) {
            return "key" + suffix;
        }
        return name ? "name" + suffix : null;
    }

    synchronized void createLicence(long operatorId, LicenseBean licence) {
        operator(operatorId);
        licence.setId((int) ids++);
        licences.put(licence.getId(), licence);
        licensees.put(licence.getId(), operatorId);
    }

    synchronized void updateLicence(LicenseBean licence) {
        licence(licence.getId());
        licences.put(licence.getId(), licence);
    }

    synchronized void deleteLicence(int licenceId) {
        licence(licenceId);
        licences.remove(licenceId);
        licensees.remove(licenceId);
    }

    private LicenseBean licence(int licenceId) {
        if (!licences.containsKey(licenceId)) {
            throw new NoSuchElementException("no licence " + licenceId);
        }
        return licences.get(licenceId);
    }

    /** Copies of the licences of an operator, as the server holds them. */
    public synchronized List<LicenseBean> licences(long operatorId) {
        List<LicenseBean> found = new ArrayList<>();
        for (Map.Entry<Integer, Long> licensee : licensees.entrySet()) {
            if (licensee.getValue() == operatorId) {
                LicenseBean licence = new LicenseBean();
                licence.setId(licensee.getKey());
                licence.setRevoked(licences.get(licensee.getKey()).isRevoked());
                found.add(licence);
            }
        }
        return found;
    }
}
