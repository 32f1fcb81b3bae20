/*
 * Test helpers that reach list rows: row measures and lays out the RecyclerView so its rows exist
 * as children, contextMenu lets one row fill a platform menu builder as a long press would, and
 * item picks an entry by group.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The screen's list rows as a user reaches them: laid out on a 1080 x 1920 screen, and the context
 * menu a long press on a row builds.
 */
final class Rows {
    private Rows() {
    }

    static View row(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Before measure and layout the list has no children and getChildAt gives null; index
        // counts rows laid out on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    static ContextMenu contextMenu(Activity activity, int index) throws Exception {
        // ContextMenuBuilder is internal to Android, so reflection builds it with the activity as
        // its context.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        row(activity, index).createContextMenu(menu);
        return menu;
    }

    /** The menu's entry of that group. */
    static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu entry of group " + group);
    }
}
