/*
 * Acts as the root item of a given TreeView and routes selection changes to per-item listeners.
 * The constructor makes this item the view's root. It also sets a cell factory that shows each
 * item's graphic and, for context-menu items, their menu, and it watches the selected item. Items
 * are registered through addTreeItem or addTreeSubItem, which also attach them to the tree.
 */
package ntc.gui.maintree;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

public class SettingsTreeView extends TreeItem<String> {
	
	private final class TreeCellImpl extends TreeCell<String> {
	
		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			
			// Cells are reused as the view scrolls, so an empty cell must drop any text, graphic
			// and menu left over from its previous item.
			if (empty) {
				setText(null);
				setGraphic(null);
				setContextMenu(null);
			} else {
				setText(getItem() == null ? "" : getItem().toString());
				setGraphic(getTreeItem().getGraphic());
				TreeItem<String> ti = getTreeItem();
				// Plain items get no menu, which clears any menu that a reused cell may still
				// carry.
				if(ti instanceof TreeItemWithContextMenu) setContextMenu(((TreeItemWithContextMenu)ti).getMenu());
				else setContextMenu(null);
			}
		}
	}
	
	public static interface ItemSelectedListener {
		public void selected();
	}

	private final Map<TreeItem<String>, ItemSelectedListener> items = new HashMap<>();
	private final Map<TreeItem<String>, ItemSelectedListener> subItems = new HashMap<>();
	
	private ItemSelectedListener default_listener = null;
	
	public SettingsTreeView( TreeView<String> tv, String value ) {
		super(value);
		setExpanded(true);
		tv.setCellFactory(new Callback<TreeView<String>, TreeCell<String>>() {
			public TreeCell<String> call(TreeView<String> treeView) {
				return new TreeCellImpl();
			}
		});
		tv.setRoot(this);
		tv.getSelectionModel().selectedItemProperty()
			.addListener(new ChangeListener<TreeItem<String>>() {
	            public void changed( ObservableValue<? extends TreeItem<String>> observable,
	                    TreeItem<String> oldValue, 
	                    TreeItem<String> newValue ) {
	            	
	            	ItemSelectedListener l;
	            	
	            	// Sub-items are looked up first, then top-level items. A null listener counts
	            	// as unregistered, and anything unmatched goes to the default listener if one
	            	// is set.
	            	l = subItems.get(newValue);
	        		if( l != null ) {
	        			l.selected();
	        			return;
	        		}

	            	l = items.get(newValue);
	        		if( l != null ) {
	        			l.selected();
	        			return;
	        		}
	        		
	        		if( null != default_listener ) default_listener.selected();
	            }
	        });
	}
	
	public void addTreeItem(TreeItem<String> ti, ItemSelectedListener l) {
		items.put(ti, l);
		getChildren().add(ti);
	}
	
	public void addTreeSubItem( TreeItem<String> parent, TreeItem<String> ti, ItemSelectedListener l ) {
		subItems.put(ti, l);
		parent.getChildren().add(ti);
	}

	public void setDefaultListener(ItemSelectedListener l) {
		default_listener = l;
	}
}
