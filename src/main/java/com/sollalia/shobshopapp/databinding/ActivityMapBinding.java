/*
 * Looks up the map screen's views once by id inside a given root and exposes them as final fields.
 */
package com.sollalia.shobshopapp.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollalia.shobshopapp.R;
import com.sollalia.shobshopapp.mallmap.SvgMapView;

/**
 * Binding of layout/activity_map, as the data binding compiler would generate it.
 */
public class ActivityMapBinding extends ViewDataBinding {

    public final SvgMapView imvMap;
    public final LinearLayout floorContainer;
    public final LinearLayout storeNameContainer;
    public final TextView txtStoreName;
    public final ImageView imvStore;

    /**
     * Each cast must match the layout's view type, or construction throws ClassCastException; an
     * id that is not present under root leaves its field null.
     */
    private ActivityMapBinding(View root) {
        super(root);
        imvMap = (SvgMapView) root.findViewById(R.id.imvMap);
        floorContainer = (LinearLayout) root.findViewById(R.id.floorContainer);
        storeNameContainer = (LinearLayout) root.findViewById(R.id.storeNameContainer);
        txtStoreName = (TextView) root.findViewById(R.id.txtStoreName);
        imvStore = (ImageView) root.findViewById(R.id.imvStore);
    }

    /**
     * Only wraps a view that is already inflated; it inflates nothing.
     */
    public static ActivityMapBinding bind(View view) {
        return new ActivityMapBinding(view);
    }
}
