/*
 * A context-menu tree item that also carries an integer id, fixed at construction.
 */
package ntc.gui.maintree;

public class TreeSubItemWithContextMenu extends TreeItemWithContextMenu {

	private final int id;
	
	public TreeSubItemWithContextMenu( String v, MenuDescriptor[] descr, int id ) {
		super( v, descr );
		this.id = id;
	}
	
	public int getId() { return id; }
}
