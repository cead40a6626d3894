/*
 * A tree item that carries its own context menu, built once from an array of text and handler
 * descriptors and shown by SettingsTreeView's cells whenever the item is displayed.
 */
package ntc.gui.maintree;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;

public class TreeItemWithContextMenu extends TreeItem<String> {
	
	public static class MenuDescriptor {
		private final String text;
		private final ContextMenuHandler handler;
		
		public MenuDescriptor( String text, ContextMenuHandler handler ) {
			this.text = text;
			this.handler = handler;
		}
	}
	
	public interface ContextMenuHandler {
		public void handle();
	}
	
	private final ContextMenu cm = new ContextMenu();

	public TreeItemWithContextMenu( String v, MenuDescriptor[] descr ) {
		
		// One menu entry is made per descriptor, in array order, and clicking an entry calls that
		// descriptor's handler.
		for( final MenuDescriptor d : descr ) {
			MenuItem item = new MenuItem(d.text);
			item.setOnAction(new EventHandler<ActionEvent>() {
				  @Override public void handle(ActionEvent e) {
					  d.handler.handle();
				  }
			});
			cm.getItems().add( item );
		}
		
		setValue(v);
		// Items start expanded so that their sub-items are visible.
		setExpanded(true);
	}
	
	public ContextMenu getMenu() { return cm; }
}
