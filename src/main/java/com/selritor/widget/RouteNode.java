/*
 * A button whose background switches between a normal and a checked drawable on each click. It
 * tracks the checked state in a flag and holds an int dtx that callers set and read.
 */
package com.selritor.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import com.selritor.fipili.R;

/**
 * Implementazione del tag button utilizzato per la selezione dei nodi
 * delle tratte
 */
public class RouteNode extends Button {
    private int dtx;
    private boolean checked = false;
    /**
     * Lets the anonymous click listener refer to the button.
     */
    private Button self = this;

    public RouteNode(final Context context) {
        super(context);
        init();
    }

    public int getDtx() {
        return dtx;
    }

    /**
     * Changes only the flag, not the background, so the drawable stays as it is until the next
     * click. That click then flips from the new flag value.
     */
    public void setChecked(boolean c) {
        checked = c;
    }

    public void setDtx(int dtx) {
        this.dtx = dtx;
    }

    /**
     * setBackground is an API 16 method; the annotation marks that level for lint.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void init() {
        setBackground(getResources().getDrawable(R.drawable.route_selection_item));

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checked) {
                    self.setBackground(getResources().getDrawable(
                            R.drawable.route_selection_item_checked));
                    checked = true;
                }
                else {
                    self.setBackground(getResources().getDrawable(
                            R.drawable.route_selection_item));
                    checked = false;
                }
            }
        });

    }
}
