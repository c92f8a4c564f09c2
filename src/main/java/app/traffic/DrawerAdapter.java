/*
 * Feeds the navigation drawer's list: each DrawerItem becomes one drawer_item row showing its
 * title and, when its icon id is not 0, its icon. The adapter keeps the list it was given, not a
 * copy.
 */
package app.traffic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritor.fipili.R;

import java.util.ArrayList;

/**
 * Adapter of the navigation drawer list: one drawer_item row per DrawerItem.
 */
public class DrawerAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<DrawerItem> items;

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so each is unique but does not follow an item that moves in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every view in it is set again below and nothing of
        // its previous item stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_item, parent, false);
        }
        DrawerItem item = items.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
        // Icon 0 means none, and the view is hidden with GONE so it takes no space. The visible
        // branch is needed because a recycled row may arrive with its icon hidden.
        if (item.getIcon() != 0) {
            icon.setImageResource(item.getIcon());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.drawer_item_title)).setText(item.getTitle());
        return convertView;
    }
}
