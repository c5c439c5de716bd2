/*
 * Shows a popup submenu listing one command's subCommands beside its parent menu. Closing it also
 * hides the parent and notifies the owner. closeChain walks up the parent menus, closing each one
 * until it reaches a menu that is not a submenu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SubMenu extends PopupMenu {
  private PopupMenu parentMenu;
  public MenuCommand menuItem;

  public SubMenu(Dispatcher d, MenuCommand mi, PopupMenu pm) {
    super(d);
    super.focusedItem = null;
    this.menuItem = mi;
    this.parentMenu = pm;
    // Overlaps the parent's right edge by a tenth of its width: left 10 and width 100 give 100. If
    // the menu would run off the right of the screen, it is pulled back.
    super.left = this.parentMenu.left + this.parentMenu.width - this.parentMenu.width / 10;
    this.setItems(mi.subCommands);
    if(super.left + super.width + 4 > Screen.screenWidth) {
      super.left = Screen.screenWidth - super.width - 8 - Colors.outline.length;
    }

    super.open = true;
    super.scrollable = false;
    super.selectedIndex = super.items.isEmpty()?-1:0;
  }

  public final void paintAt(Graphics g, int y) {
    this.top = y + Icons.lineHeight - super.height;
    if(y < this.top || y > this.top + super.height) {
      this.top = y;
    }

    // Converts the position for the scroll offset and moves the menu down by its height plus 8.
    this.top = this.top - Dispatcher.scrollY + super.height + 8;
    super.paintLayout(g);
  }

  public final boolean handleAction(int key, int eventType, String closeMenu) {
    if(!super.open) {
      return false;
    } else if(super.consumeKey(key)) {
      return true;
    } else if(eventType != 2 && super.handleAction(key, eventType, closeMenu)) {
      return true;
    } else if(eventType == 2) {
      this.closeMenu();
      return true;
    } else {
      return false;
    }
  }

  public final void closeMenu() {
    super.open = false;
    this.parentMenu.hide();
    super.owner.onMenuClosed();
  }

  public final synchronized boolean closeChain() {
    if(super.closeChain()) {

      PopupMenu menu;
      for(SubMenu current = this; (menu = current.parentMenu) != null; current = (SubMenu)menu) {
        menu.closeMenu();
        if(!(menu instanceof SubMenu)) {
          break;
        }
      }

      return true;
    } else {
      return false;
    }
  }
}
