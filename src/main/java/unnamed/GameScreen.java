/*
 * Runs a list-style menu system loaded from one binary resource: 27 menu records and 106 item
 * records, kept as raw byte arrays and read at fixed offsets. A menu record has a 12-byte header
 * followed by item ids, so item slots start at 12. The header holds the menu id, a return menu and
 * slot, a length byte, a save flag at [5], and the menu's own action and parameter at [8] and [9].
 * Each input call moves a cursor over those slots, activates an item, or runs the menu's action.
 * Switching menus frees the old menu's text fields, allocates the new menu's, and may save a
 * return point that popMenu later restores.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;
import java.io.InputStream;

public class GameScreen
{
    /**
     * Activating the item whose id matches this value flushes pendingValue. Item ids are 0..255,
     * so the default -1 matches none.
     */
    public static int emptyIndex = -1;
    
    // 0-26
    private byte[][] menuRecords;
    
    // 0-105
    private byte[][] itemRecords;
    /**
     * Holds the menu left by the last transition, or -1 before any. Only previousRecord reads it.
     */
    private int activeMenu;
    /**
     * Stays -1 until a transition sets it. Methods that index menuRecords with it need it set
     * first.
     */
    public int currentMenu;
    public int cursor; // active slot index in current menu
    public int dirtyFlags;
    public static int lastEventId = 0;
    
    // flag bits for item state
    private static int enabledFlag = 1;
    private static int completedFlag = 2;
    private int pendingValue;

    public GameScreen()
    {
        activeMenu = -1;
        pendingValue = 0;
        currentMenu = -1;
        // 12 is the first item slot after the menu header. The cursor always holds a slot number,
        // not an item id.
        cursor = 12;
    }

    public final void loadMenuData()
    {
        // Runs only while both arrays are null. Once they are allocated, later calls return at
        // once, even if a read failed part way.
        if (menuRecords == null && itemRecords == null)
        {
            InputStream is = Flatout3D.instance.getClass().getResourceAsStream("/menu.raw");
            DataInputStream dis = new DataInputStream(is);
            try
            {
                menuRecords = new byte[27][];
                itemRecords = new byte[106][];
                
                // The first byte counts menu records. Each record then gives a size byte and its
                // id, and the id picks the slot, so records may come in any order.
                int count = dis.readByte() & 0xFF;
                
                for (int i = 0; i < count; i++)
                {
                    int size = dis.readByte() & 0xFF;
                    byte id = dis.readByte();
                    
                    // The record gets size+3 bytes. Bytes 0 to 3 are set here, and size-1 file
                    // bytes land from offset 4, ending exactly at the last index. Example: size 20
                    // gives a 23-byte array, with bytes 4..22 read and byte 3 set to 22.
                    menuRecords[id] = new byte[size + 3];
                    menuRecords[id][0] = id;
                    // -1 in [1] and [2] means no return menu or slot is saved.
                    menuRecords[id][1] = -1;
                    menuRecords[id][2] = -1;
                    menuRecords[id][3] = (byte)(menuRecords[id].length - 1);
                    dis.readFully(menuRecords[id], 4, size - 1);
                }
                
                // Item records follow with no count. Exactly 106 are read, each a size byte then
                // size bytes stored from offset 2, behind two bytes set here.
                for (int i = 0; i < 106; i++)
                {
                    int size = dis.readByte() & 0xFF;
                    itemRecords[i] = new byte[size + 2];
                    itemRecords[i][0] = 0;
                    itemRecords[i][1] = 2;
                    dis.readFully(itemRecords[i], 2, size);
                }
            }
            catch (Exception e)
            {
                // On a short or missing resource the method returns with whatever records were
                // read. The finally block still closes the stream.
                return;
            }
            finally
            {
                try
                {
                    dis.close();
                }
                catch (Exception e)
                {
                }
            }
            
        }
    }

    public final byte[] recordAt(byte itemId)
    {
        // Masking with 255 lets item ids stored as negative bytes (128..255) index the array
        // correctly.
        return itemRecords[itemId & 255];
    }

    public final byte[] recordAt(int index)
    {
        return itemRecords[index];
    }

    public final byte[] getMenuRecord(int menuId)
    {
        return menuRecords[menuId];
    }

    // move cursor by +/-1, skipping empty/non-selectable entries
    private void moveCursor(int delta, byte[] menu)
    {
        // remember where we were
        int origin;
        // origin is the item id under the old cursor, passed to fireAction if the cursor moves.
        origin = menu[cursor] & 0xFF;
        int start = cursor;
        
        do
        {
            cursor += delta;
            // Steps over item slots only, passing the range 12 to menu.length-1 to Game2.wrap.
            cursor = (byte) Game2.wrap(cursor, 12, menu.length - 1);
        }
        // Keeps stepping past items whose short at offset 3 is 2, whose [5] is 0, that are
        // disabled, or whose [7] is nonzero. Stopping at start means a menu with nothing
        // selectable leaves the cursor where it was. getCurrentItem reads currentMenu, so menu
        // must be the current record.
        while ((getItemTextIndexAt(menu[cursor] & 255) == 2 || getCurrentItem()[5] == 0 || !isEnabled(getCurrentItem()) || getCurrentItem()[7] != 0) 
                && cursor != start);
        
        // notify listeners when the cursor lands on a new item
        if (start != cursor)
        {
            fireAction(origin, menu[cursor] & 255);
        }
    }

    // generic input handler — override in subclasses
    public void handleInput(Event event)
    {
        // A text-field item sees every event first, before navigation is decided.
        byte[] item = getCurrentItem();
        if (isTextFieldItem(item))
        {
            Game2.updateTextField(item[8], event);
        }
        
        byte[] menu = currentRecord();
        // isButton holds the negation of isTextFieldItem. On text-field items, keys 3/4 are left to
        // the field and only 14/15 move the cursor.
        boolean isButton = !isTextFieldItem(getCurrentItem());
        
        int moveDir = 0;
        
        // Key indexes go through Event's key table. Movement wins over activation, which wins over
        // key 8, so only one of them happens per call.
        if ((isButton && event.isKeyPressed(3)) || event.isKeyPressed(14))
        {
            moveDir = -1;
        }
        else if ((isButton && event.isKeyPressed(4)) || event.isKeyPressed(15))
        {
            moveDir = 1;
        }
        
        if (moveDir != 0)
        {
            moveCursor(moveDir, menu);
        }
        else if (event.isKeyPressed(7) && (isButton || !event.isKeyDown(32)))
        {
            // On a text-field item, key 7 activates only while mask 32 is not down this frame.
            activateItem();
        }
        else if (event.isKeyPressed(8))
        {
            // Key 8 runs the menu's own action from header bytes [8] and [9], not the item's.
            runCurrentAction();
        }
    }

    private void activateItem()
    {
        byte[] item;
        // onEvent always gets the item id, even when the item has no action.
        onEvent((item = getCurrentItem())[2] & 255);
        if (hasAction(item))
        {
            // Byte 9 is the action code, and byte 10, when present, is its parameter. A 10-byte
            // item dispatches with parameter 0.
            int action = item[9] & 255;
            int param = 0;
        
            // some items only store 1 param byte
            if (item.length > 10)
            {
                param = item[10] & 255;
            }
            
            dispatchAction(action, param);
        }
    }

    // the previously shown menu record (or null)
    public final byte[] previousRecord()
    {
        if (activeMenu == -1)
        {
            return null;
        }
        
        return menuRecords[activeMenu];
    }

    public final byte[] currentRecord()
    {
        return menuRecords[currentMenu];
    }

    public final byte[] getCurrentItem()
    {
        // Two-step lookup: the cursor slot in the current menu gives an item id, which indexes
        // itemRecords.
        return itemRecords[menuRecords[currentMenu][cursor] & 255];
    }

    public final void figureOutTransition(int menuId)
    {
        // A request for the menu already shown does nothing, so the cursor and text fields stay as
        // they are.
        if (menuId != currentMenu)
        {
            int oldMenu = currentMenu;
            currentMenu = menuId;
            // Unlike switchMenu, no return point is saved and fireAction is not called.
            cursor = findFirstSelectable(menuRecords[currentMenu]);
            setActiveMenu(oldMenu, menuId);
        }
    }

    public final void bindSlots(int menuId, int link, int itemSlot)
    {
        byte[] item;
        (item = getMenuRecord(menuId))[1] = (byte) link;
        // The return slot is found by searching the link menu for item id itemSlot. -1 is stored
        // as is, and an id that is not found also gives -1, which popMenu turns into that menu's
        // first selectable slot.
        item[2] = (byte) (itemSlot == -1 ? itemSlot : findItemIndex(getMenuRecord(link), itemSlot));
    }


    public final void saveCursorTo(int menuId)
    {
        // Records the current menu and cursor in the target menu's header, so popMenu from there
        // comes back to this exact slot.
        byte[] item;
        (item = getMenuRecord(menuId))[1] = (byte) currentMenu;
        item[2] = (byte) cursor;
    }

    public final void gotoState(int itemId)
    {
        // Leaves the cursor at -1 when no item in the menu has that id.
        cursor = findItemIndex(menuRecords[currentMenu], itemId);
    }

    private void setActiveMenu(int oldMenu, int newMenu)
    {
        // activeMenu is set before the reload, so an overriding reloadMenus already sees the old
        // menu through previousRecord.
        activeMenu = oldMenu;
        reloadMenus(oldMenu, newMenu);
    }

    public final void clearPending()
    {
        dirtyFlags = 0;
    }

    public final boolean isActive(byte[] item)
    {
        // Compares item ids at byte [2], so two records carrying the same id count as the same
        // item.
        return getCurrentItem()[2] == item[2];
    }

    // go back to the menu saved in byte [1] and restore cursor from byte [2]
    public final void popMenu()
    {
        int oldMenu = currentMenu;
        int oldCursor = cursor;
        
        byte[] current = currentRecord();
        // Reads the saved return point, then clears it to -1 below so the same return is not used
        // twice.
        cursor = current[2];
        currentMenu = current[1];
        // A return point saved with no slot comes back to the menu's first selectable item.
        if (currentMenu != -1 && cursor == -1)
        {
            cursor = findFirstSelectable(menuRecords[currentMenu]);
        }
        
        current[2] = -1;
        current[1] = -1;
        
        setActiveMenu(oldMenu, currentMenu);
        // When no return menu was saved, currentMenu becomes -1, loadMenuActions ignores it, and
        // fireAction is skipped.
        if (currentMenu != -1 && cursor != -1)
        {
            fireAction(menuRecords[oldMenu][oldCursor] & 255, menuRecords[currentMenu][cursor] & 255);
        }
    }

    // true if item has an action (byte [9])
    public static boolean hasAction(byte[] item)
    {
        // Items are variable length. Only records longer than 9 bytes carry an action byte.
        return item.length > 9;
    }

    // free any text field allocated by text-field items in a menu
    public final void releaseMenuActions(int menuId)
    {
        // The range check lets -1, meaning no menu, pass through without work.
        if (menuId >= 0 && menuId < 27)
        {
            byte[] menu = getMenuRecord(menuId);
            
            for (int i = 0; i < countItems(menu); i++)
            {
                byte[] item = getItemAt(menu, i + 12);
                
                if (isTextFieldItem(item))
                {
                    byte action = item[8];
                    // The slot is marked -1 before being freed, so fireAction and later releases
                    // skip this item.
                    item[8] = -1;
                    Game2.freeTextField(action);
                }
            }
        }
    }

    // allocate text fields for text-field items in the menu
    public final void loadMenuActions(int menuId)
    {
        if (menuId >= 0 && menuId < 27)
        {
            byte[] menu = getMenuRecord(menuId);
            
            for (int i = 0; i < countItems(menu); i++)
            {
                byte[] item = getItemAt(menu, i + 12);
                if (isTextFieldItem(item))
                {
                    // Each text-field item gets its own field index in byte 8, which handleInput
                    // then passes to Game2.updateTextField.
                    int fieldIndex = Game2.allocTextField();
                    item[8] = (byte) fieldIndex;
                }
            }
        }
    }

    // called when switching menus
    public void reloadMenus(int oldMenu, int newMenu)
    {
        releaseMenuActions(oldMenu);
        loadMenuActions(newMenu);
    }

    // called when the cursor moves to a new item
    public void fireAction(int oldItem, int newItem)
    {
        byte[] item = recordAt(oldItem);
        // Hides the text cursor of the item being left. In switchMenu and popMenu this runs after
        // the old menu's fields were released, so it acts only on an item whose byte 8 was
        // refilled, such as one also in the new menu. moveCursor calls it while fields are still
        // allocated.
        if (isTextFieldItem(item) && item[8] != -1)
        {
            Game2.setCursorVisible(item[8], false);
        }
    }

    // called with the id of an activated item
    public void onEvent(int index)
    {
        // lastEventId is static, so it keeps the most recently activated id across all GameScreen
        // instances.
        lastEventId = index;
        if (index == emptyIndex)
        {
            // Activating the item whose id equals emptyIndex moves pendingValue into dirtyFlags
            // once.
            dirtyFlags |= pendingValue;
            pendingValue = 0;
        }
    }

    // hook for action 4 — override in subclasses
    public void onCancel()
    {
    }

    public final void switchMenu(int newMenu)
    {
        // Header byte [5] equal to 1 lets the new menu return here. The save must happen before
        // currentMenu changes.
        if (menuRecords[currentMenu][5] == 1)
        {
            saveCursorTo(newMenu);
        }
        int oldMenu = currentMenu;
        int oldCursor = cursor;
        currentMenu = newMenu;
        
        byte[] current = currentRecord();
        cursor = findFirstSelectable(current);
        setActiveMenu(oldMenu, currentMenu);
        
        // The cursor comes from findFirstSelectable, which returns 12 when nothing qualifies.
        int idx = current[cursor] & 255;
        fireAction(menuRecords[oldMenu][oldCursor] & 255, idx);
    }

    // execute an action by id
    private void dispatchAction(int actionId, int param)
    {
        // Actions 0 and 2, and any unlisted code, do nothing here. Action 2 marks text-field
        // items, whose input is handled in handleInput.
        switch (actionId)
        {
            case 0: 
                break;
            case 1: 
                switchMenu(param);
                break;
            case 3: 
                popMenu();
                break;
            case 4: 
                onCancel();
                return;
        }
    }

    public final void runCurrentAction()
    {
        dispatchAction(currentRecord()[8] & 255, currentRecord()[9] & 255);
    }

    public static int countItems(byte[] menu)
    {
        // Bytes 0..11 are the header, so a record of length 15 holds 3 items in slots 12..14.
        return menu.length - 12;
    }

    public final byte[] getItemAt(byte[] menu, int slot)
    {
        return itemRecords[menu[slot] & 255];
    }

    // linear scan for an item with the given id
    public final int findItemIndex(byte[] menu, int itemId)
    {
        // Returns the slot (12 or more) of the first item whose id at [2] matches, or -1.
        for (int i = 12; i < menu.length; i++)
        {
            byte[] item;
            if (((item = itemRecords[menu[i] & 255])[2] & 255) == itemId)
            {
                return i;
            }
        }
        return -1;
    }

    public static void setItemParam(byte[] item, int param)
    {
        // Writes a short at offsets 10 and 11, sharing byte 10 with the single-byte parameter that
        // activateItem reads and setItemAction writes.
        Game2.writeShort(item, 10, param);
    }

    public static void setIcon(byte[] item, int textIdx)
    {
        Game2.writeShort(item, 3, textIdx);
    }

    public static void setText(byte[] item, int textIdx, String text)
    {
        // Game2.strings is shared, so every item pointing at textIdx shows the new text.
        Game2.writeShort(item, 3, textIdx);
        
        Game2.strings[textIdx] = text;
    }

    public final void setSlot(int itemId, int textIdx)
    {
        Game2.writeShort(itemRecords[itemId], 3, textIdx);
    }

    public final void setLabel(int itemId, int textIdx, String text)
    {
        Game2.writeShort(itemRecords[itemId], 3, textIdx);
        
        Game2.strings[textIdx] = text;
    }

    public static int groupOf(byte[] item)
    {
        return Game2.readShort(item, 10);
    }

    public static String promptOf(byte[] item)
    {
        return Game2.strings[Game2.readShort(item, 10)];
    }

    public static int kindOf(byte[] item)
    {
        // Reads the same short at offset 3 as the text index. The value 2 makes navigation skip
        // the item.
        return Game2.readShort(item, 3);
    }

    public final int getItemTextIndexAt(int itemId)
    {
        return Game2.readShort(itemRecords[itemId & 255], 3);
    }

    public static String textOf(byte[] item)
    {
        return Game2.strings[Game2.readShort(item, 3)];
    }
    
    // true if any selectable item in this menu has an action (not BACK)
    public final boolean isGroupEnabled(int menuId)
    {
        byte[] menu;
        byte[] item;
        int itemCount = countItems(menu = menuRecords[menuId]);
        
        for (int i = 12; i < 12 + itemCount; i++)
        {
            // Uses [5] != 0, as moveCursor does, while findFirstSelectable needs [5] == 1.
            if (isEnabled(item = getItemAt(menu, i)) 
                    && item[5] != 0 
                    && hasAction(item) 
                    && item[9] != 3 
                    && item[7] == 0)
            {
                return true;
            }
        }
        return false;
    }

    // first non-empty, non-hidden item slot
    public final int lowestIndex(byte[] menu)
    {
        // Works like findFirstSelectable but ignores the enabled bit and [5], and falls back to 12
        // when nothing matches.
        for (int i = 12; i < menu.length; i++)
        {
            if (kindOf(itemRecords[menu[i] & 255]) != 2)
            {
                if (itemRecords[menu[i] & 255][7] == 0)
                {
                    return i;
                }
            }
        }
        return 12;
    }

    // first enabled, selectable, visible item slot
    public final int findFirstSelectable(byte[] menu)
    {
        for (int i = 12; i < menu.length; i++)
        {
            if (kindOf(itemRecords[menu[i] & 255]) != 2)
            {
                byte[] item;
                if (isEnabled(item = itemRecords[menu[i] & 255]) 
                        && item[5] == 1)
                {
                    byte[] item2 = item;
                    if (item2[7] == 0)
                    {
                        return i; // first selectable item found
                    }
                }
            }
        }
        // Fallback when nothing qualifies. The item in slot 12 may itself not be selectable.
        return 12; 
    }

    public static void markCompleted(byte[] item)
    {
        // Bit 1 of [6] is enabled and bit 2 is completed; navigation checks only the enabled bit.
        item[6] |= completedFlag;
    }

    public static boolean isCompleted(byte[] item)
    {
        return (item[6] & completedFlag) != 0;
    }

    public static void enable(byte[] item)
    {
        item[6] |= enabledFlag;
    }

    public static void disable(byte[] item)
    {
        item[6] &= ~enabledFlag;
    }

    public static boolean isEnabled(byte[] item)
    {
        return (item[6] & enabledFlag) != 0;
    }

    public final boolean isTextFieldItem(byte[] item)
    {
        // Action code 2 marks an item holding a text field, whose index lives in byte 8.
        return hasAction(item) && item[9] == 2;
    }

    public static void setItemAction(byte[] item, int action, int param)
    {
        // The item must be at least 11 bytes long, or writing byte 10 throws.
        item[9] = (byte) action;
        item[10] = (byte) param;
    }

    public final void setRecordField(int itemId, int action, int param)
    {
        setItemAction(recordAt(itemId), action, param);
    }
}
