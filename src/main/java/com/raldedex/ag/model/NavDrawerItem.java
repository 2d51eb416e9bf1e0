/*
 * Describes one entry of a navigation drawer list: a title, an int icon, an optional counter text
 * with its visibility flag, an optional button title and id, and an ItemType tag that tells
 * consumers which kind of entry it is. The four constructors fill different subsets of these
 * fields, and the fields they skip keep their defaults.
 */
package com.raldedex.ag.model;

public class NavDrawerItem {

    public  enum ItemType{
        REGULAR,
        BUTTON,
        TITLE,
        PARENT_GROUP,
        PRIVATE_GROUP,
        SEARCH,
        MAP
    }

    private String ID;
    private String title;
    private String buttonTitle;
    private int icon;
    /**
     * Held as text and starts at "0"; it stays hidden until isCounterVisible is set, and only the
     * five-argument constructor sets both together.
     */
    private String count = "0";
    // boolean to set visiblity of the counter
    private boolean isCounterVisible = false;

    private ItemType listItemType;


    /**
     * Only this constructor picks the type itself, REGULAR; the title stays null and the icon 0.
     */
    public NavDrawerItem(){
        listItemType = ItemType.REGULAR;
    }

    public NavDrawerItem(String title, int icon, ItemType itemType){
        this.title = title;
        this.icon = icon;
        this.listItemType = itemType;
    }

    public NavDrawerItem(String title, int icon, boolean isCounterVisible, String count , ItemType itemType){
        this.title = title;
        this.icon = icon;
        this.isCounterVisible = isCounterVisible;
        this.count = count;
        this.listItemType = itemType;
    }

    /**
     * Creates an item with only a title and a type
     */
    public NavDrawerItem(String title , ItemType itemType){
        this.title = title;
        this.listItemType = itemType;
    }

    /**
     * ID and button title are never set by a constructor, so they are null until their setters
     * run.
     */
    public void setID(String aId){
        ID = aId;
    }
    public String getID(){return ID;}


    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getCount() {
        return count;
    }

    public boolean getCounterVisibility() {
        return isCounterVisible;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setIcon(int icon){
        this.icon = icon;
    }

    public void setCount(String count){
        this.count = count;
    }

    public void setCounterVisibility(boolean isCounterVisible){
        this.isCounterVisible = isCounterVisible;
    }

    public ItemType getListItemType() {
        return listItemType;
    }

    public void setListItemType(ItemType listItemType) {
        this.listItemType = listItemType;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public void setButtonTitle(String title) {
        this.buttonTitle = title;
    }
}
