/*
 * Wraps one inflated floor-button view for typed access.
 */
package com.sollalia.shobshopapp.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

/**
 * Binding of layout/item_map_floor, as the data binding compiler would generate it.
 */
public class ItemMapFloorBinding extends ViewDataBinding {

    public final TextView txtFloor;

    private ItemMapFloorBinding(View root) {
        super(root);
        // The layout's root is the TextView itself, so root is cast directly; any other root type
        // throws ClassCastException.
        txtFloor = (TextView) root;
    }

    public static ItemMapFloorBinding bind(View view) {
        return new ItemMapFloorBinding(view);
    }
}
