/*
 * Builds menus from actions registered under layer folders. actionsForPaths gathers the actions of
 * the given paths and keeps one action per exact class. It then drops actions that already appear
 * inside another action's submenu and orders the rest by the position attributes in each action
 * class's generated layer, inserting null entries where separators are declared. getPopupPresenter
 * turns that list into a JMenu, rebinding context-aware actions to a lookup and turning each null
 * into a separator.
 */
package de.seldelia.idm.core.gui.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.XMLFileSystem;
import org.openide.util.ContextAwareAction;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.openide.util.actions.Presenter;
import org.xml.sax.SAXException;

//static utility methods dealing with menus
public class MenuUtil {

	private static final Logger log = Logger.getLogger(MenuUtil.class.getName());

	private static final String GENERATED_LAYER_FILE_LOCATION = "/META-INF" + "/generated-layer.xml"; //NOI18N

	private static final String POSITION_ATTRIBUTE_NAME = "position";
	private static final String SEPARATOR_AFTER = "separatorAfter";
	private static final String SEPARATOR_BEFORE = "separatorBefore";

	/**
	 * Paths are read in the given order; when several paths hold an action of the same class, the
	 * first one found wins, and its path later limits the position lookup. Null actions are
	 * skipped.
	 */
	public static List<Action> actionsForPaths(String... paths) throws SAXException {
		List<Action> subActions = new ArrayList<Action>(); //store sub actions here, for removal later
		List<Action> actions = new ArrayList<Action>(); //all actions assigned to a path
		HashMap<Action, String> actionPaths = new HashMap<Action, String>();
		for (String path : paths) {
			List<? extends Action> actionsForPath = Utilities.actionsForPath(path);
			for (Action act : actionsForPath) {
				if (act == null) {
					continue;
				}
				// The match is on the exact class, so an instance of a subclass is still added.
				if (containsClass(actions, act.getClass())) {  //don't process if action contained
					continue;
				}
				actions.add(act);
				actionPaths.put(act, path);
				// The actions inside a popup's submenu are recorded so that they are removed from
				// the top level and appear only inside their submenu.
				if (act instanceof Presenter.Popup) {
					subActions.addAll(MenuUtil.findSubActions((Presenter.Popup) act));
				}
			}
		}
		//don't process sub actions on global scope. they'll be processed as
		//submenu item later on
		actions = removeAllWithSameClass(actions, subActions);

		//sort actions
		List<ActionAndPath> actionsAndPaths = new ArrayList<ActionAndPath>();
		for (Action act : actions) {
			actionsAndPaths.add(new ActionAndPath(act, actionPaths.get(act)));
		}
		return sortActions(actionsAndPaths);
	}

	/**
	 * Walks the presenter's JMenu recursively: for each item, the actions of a nested popup come
	 * first, then the item's own action. A presenter that is null or not a JMenu yields nothing.
	 * An item without an action adds null, which removeAllWithSameClass ignores.
	 */
	private static List<Action> findSubActions(Presenter.Popup subMenu) {
		List<Action> actions = new ArrayList<Action>();
		JMenuItem presenterItem = subMenu.getPopupPresenter();
		if ((presenterItem == null) || !(presenterItem instanceof JMenu)) {
			return actions;
		}
		JMenu menu = (JMenu) presenterItem;
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item == null) {
				continue;
			}
			Action act = item.getAction();
			if (act instanceof Presenter.Popup) {
				actions.addAll(MenuUtil.findSubActions((Presenter.Popup) act));
			}
			actions.add(act);
		}
		return actions;
	}

	/**
	 * Each action gets its layer position as its key, or Integer.MIN_VALUE when none is found,
	 * moved up to the next free integer if taken. For example, actions at 100, at 100 and with no
	 * position get keys 100, 101 and MIN_VALUE, so the one without a position comes first. The
	 * TreeMap's ascending key order gives the result.
	 */
	private static List<Action> sortActions(List<ActionAndPath> actionsAndPaths) throws SAXException {
		try {
			TreeMap<Integer, Action> actionsByPosition = new TreeMap<>();
			for (ActionAndPath actionAndPath : actionsAndPaths) {
				Action action = actionAndPath.getAction();
				if (action == null) {
					continue;
				}

				// Every action class brings its own generated layer; a failure here, or anywhere
				// in the loop, jumps to the catch, which returns the actions unsorted in input
				// order.
				URL layerUrl = action.getClass().getResource(GENERATED_LAYER_FILE_LOCATION);
				XMLFileSystem fileSystem = new XMLFileSystem(layerUrl);

				FileObject root = fileSystem.getRoot();

				ActionPosition actionPosition = getActionPosition(action, actionAndPath.getPath(), root);
				int pos = Integer.MIN_VALUE;
				if (actionPosition != null) {
					pos = actionPosition.getPosition();
				}
				//Search empty pos
				while (actionsByPosition.containsKey(pos)) {
					pos++;
				}
				actionsByPosition.put(pos, action);

				FileObject searchForSep = root;

				// Separators are looked for in the folder that holds the action's layer entry, or
				// in the whole layer when no entry was found.
				if (actionPosition != null) {
					searchForSep = actionPosition.getFileObject().getParent();
					if (searchForSep == null) {
						searchForSep = actionPosition.getFileObject();
						if (searchForSep == null) {
							searchForSep = root;
						}
					}
				}

				TreeMap<Integer, Action> separators = MenuUtil.findSeparatorsForAction(action, searchForSep);
				if (!separators.isEmpty()) {
					Iterator<Integer> ite = separators.keySet().iterator();
					while (ite.hasNext()) {
						pos = ite.next();
						// A separator is moved only past slots holding an action; a null already
						// at that key is overwritten, so two separators on one slot become a
						// single separator.
						while (actionsByPosition.containsKey(pos) && actionsByPosition.get(pos) != null) {
							pos++;
						}
						//Overwrites properties empty values
						actionsByPosition.put(pos, null);
					}
				}
			}
			List<Action> ret = new ArrayList<>();
			Collection<Action> col = actionsByPosition.values();
			for (Action action : col) {
				ret.add(action);
			}
			return ret;
		} catch (Exception ex) {
			List<Action> actions = new ArrayList<>();
			for (ActionAndPath actionAndPath : actionsAndPaths) {
				actions.add(actionAndPath.getAction());
			}
			return actions;
		}
	}

	/**
	 * Depth-first search for the first layer entry whose name, with dashes read as dots, equals
	 * the action's class name and whose path starts with the given folder. For example, the entry
	 * "Menu/Tools/a-b-OpenAction" matches class a.b.OpenAction under "Menu/Tools". An entry whose
	 * position is missing or is not an integer is passed over, and the search goes on into its
	 * children.
	 */
	private static ActionPosition getActionPosition(Action action, String path, FileObject fileObject) {
		if (fileObject != null) {
			String actionClassName = action.getClass().getName();
			String fileObjectClassName = fileObject.getName().replaceAll("-", ".");

			if (actionClassName.equals(fileObjectClassName) && fileObject.getPath().startsWith(path)) {
				Object position = fileObject.getAttribute(POSITION_ATTRIBUTE_NAME);
				try {
					return new ActionPosition(fileObject, Integer.valueOf(position.toString()));
				} catch (Exception ex) {
					//Do not throw exception
				}
			}
			FileObject[] children = fileObject.getChildren();
			for (FileObject child : children) {
				ActionPosition pos = getActionPosition(action, path, child);
				if (pos != null) {
					return pos;
				}
			}
		}
		return null;
	}

	/**
	 * Collects the positions of every entry in the subtree named after the action class plus
	 * ".separatorAfter" or ".separatorBefore", with dashes read as dots, each mapped to null.
	 * Before and after are treated alike, so only the position counts. A position that is already
	 * taken moves to the next free key, so two entries at 200 give keys 200 and 201.
	 */
	private static TreeMap<Integer, Action> findSeparatorsForAction(Action action, FileObject fileObject) {
		TreeMap<Integer, Action> ret = new TreeMap<>();
		if (fileObject != null) {
			String separatorAfterName = action.getClass().getName() + "." + SEPARATOR_AFTER;
			String separatorBeforeName = action.getClass().getName() + "." + SEPARATOR_BEFORE;
			String fileObjectClassName = fileObject.getName().replaceAll("-", ".");
			if (separatorAfterName.equals(fileObjectClassName) || separatorBeforeName.equals(fileObjectClassName)) {
				Object position = fileObject.getAttribute(POSITION_ATTRIBUTE_NAME);
				try {
					int pos = Integer.valueOf(position.toString());
					//Search empty pos
					while (ret.containsKey(pos)) {
						pos++;
					}
					ret.put(pos, null);
				} catch (Exception ex) {
					//Do not throw exception
				}
			}
			FileObject[] children = fileObject.getChildren();
			for (FileObject child : children) {
				TreeMap<Integer, Action> childSeparators = findSeparatorsForAction(action, child);
				if (!childSeparators.isEmpty()) {
					Iterator<Integer> ite = childSeparators.keySet().iterator();
					while (ite.hasNext()) {
						int pos = ite.next();
						while (ret.containsKey(pos)) {
							pos++;
						}
						//Overwrites properties empty values
						ret.put(pos, null);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Check whether list contains an object that is of identical class to the
	 * searched class (a subclass instance does not count, an exact class match is
	 * expected).
	 *
	 * @param list
	 *            The list to search.
	 * @param clazz
	 *            The searched class.
	 * @return True, if an element of exactly that class is contained, else false.
	 */
	private static boolean containsClass(List list, Class clazz) {
		if (null == list || null == clazz) {
			return false;
		}
		// Callers pass lists without null elements, because actionsForPaths skips null actions
		// before adding them.
		for (Object element : list) {
			if (clazz.equals(element.getClass())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes all elements from the first argument that have identical class as
	 * any element in the second argument.
	 *
	 * @param list
	 *            The source list, which is not modified.
	 * @param remove
	 *            The elements whose classes are removed.
	 * @return A new list with the remaining elements.
	 */
	private static List removeAllWithSameClass(List list, List remove) {
		if (list == null) {
			return new ArrayList();
		}
		if (remove == null) {
			return new ArrayList();
		}
		if (list.isEmpty() || remove.isEmpty()) {
			return new ArrayList(list);
		}
		// The loop runs over the original while removing from the copy, so removals do not disturb
		// the iteration; each remove drops the first equal element.
		List result = new ArrayList(list);
		for (Object element : list) {
			if (element == null) {
				continue;
			}
			for (Object removed : remove) {
				if (removed == null) {
					continue;
				}
				if (removed.getClass().equals(element.getClass())) {
					result.remove(element);
				}
			}
		}
		return result;
	}

	/**
	 * A layer entry found for an action, with its parsed position; the entry's folder is where the
	 * search for separators starts.
	 */
	private static class ActionPosition {
		private FileObject fileObject;
		private int position;

		public ActionPosition(FileObject fileObject, int position) {
			this.fileObject = fileObject;
			this.position = position;
		}

		public FileObject getFileObject() {
			return fileObject;
		}

		public int getPosition() {
			return position;
		}
	}

	/**
	 * Pairs an action with the folder path under which it was first found; that path limits the
	 * position lookup.
	 */
	private static class ActionAndPath {
		private Action action;
		private String path;

		public ActionAndPath(Action action, String path) {
			this.action = action;
			this.path = path;
		}

		public Action getAction() {
			return action;
		}

		public String getPath() {
			return path;
		}
	}

	/**
	 * The menu takes its text and icon from the given action, and its items follow the sorted
	 * order from actionsForPaths.
	 */
	public static JMenuItem getPopupPresenter(Action action, Lookup lookup, String... paths) {
		//use provided action as menu text, keep icon
		final JMenu menu = new JMenu(action);
		List<Action> actionsForPath = new ArrayList<Action>();
		try {
			actionsForPath = actionsForPaths(paths);
		} catch (SAXException ex) {
			// If reading the layers fails, the exception is reported and the menu stays empty.
			Exceptions.printStackTrace(ex); //can't happen
		}

		for (Action act : actionsForPath) {
			// With a lookup, a context-aware action is rebound to it. If the result is a popup
			// presenter, its own menu item is added, or nothing when it returns none. Without a
			// lookup, and for any other action, the action itself becomes a plain item.
			if ((lookup != null) && (null != act) && (act instanceof ContextAwareAction)) {
				final Action contextAwareAction = ((ContextAwareAction) act).createContextAwareInstance(lookup);
				if (contextAwareAction != null) {
					act = contextAwareAction;
				}
				if (act instanceof Presenter.Popup) {
					final JMenuItem item = ((Presenter.Popup) act).getPopupPresenter();
					if (item != null) {
						menu.add(item);
					}
					continue;
				}
			}
			if (act != null) {
				menu.add(act);
			} else {
				menu.add(new JSeparator(SwingConstants.HORIZONTAL)); //a null entry marks a separator
			}

		}
		return menu;
	}
}
