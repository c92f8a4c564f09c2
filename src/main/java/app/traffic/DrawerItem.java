package app.traffic;

/**
 * One row of the traffic screen's navigation drawer: its title and icon (0 for none).
 */
public class DrawerItem {
    private final String title;
    private final int icon;

    public DrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
