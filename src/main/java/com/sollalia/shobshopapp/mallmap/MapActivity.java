/*
 * Shows one mall map. It takes the map name and a preselected SVG id from its launch intent and
 * hands them to a MapPresenter. It then renders what the presenter pushes through the MapView
 * calls: a column of floor buttons, a store name and logo panel, and the SVG map. Floor button
 * clicks and map area clicks go back to the presenter. SVG load failures go to presenter.onError,
 * which swaps in the error view, and its retry button reloads the map most recently requested.
 */
package com.sollalia.shobshopapp.mallmap;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sollalia.shobshopapp.BaseActivity;
import com.sollalia.shobshopapp.BaseMVP;
import com.sollalia.shobshopapp.R;
import com.sollalia.shobshopapp.databinding.ActivityMapBinding;
import com.sollalia.shobshopapp.databinding.ItemMapFloorBinding;

import java.util.ArrayList;
import java.util.HashMap;

public class MapActivity extends BaseActivity implements MapView, SvgMapView.OnMapClickListener {
    private final String TAG = MapActivity.class.getSimpleName();

    private ActivityMapBinding mBinding;
    private MapPresenter mPresenter;

    /**
     * SVG load failures take the same path as failed data fetches, so the user sees one error view
     * and one retry button.
     */
    private SvgMapView.OnLoadSvgFailListener mLoadSvgFailListener = new SvgMapView.OnLoadSvgFailListener() {
        @Override
        public void onLoadSvgFail(String message) {
            mPresenter.onError(message);
        }
    };

    /**
     * Remembers the highlighted floor button. The presenter is told when a different button is
     * clicked, including the performClick from selectedFloor, which it ignores for the floor shown.
     */
    private View.OnClickListener mOnFloorClickListener = new View.OnClickListener() {
        // Null until the first click. It can still point at a button that showFloor has already
        // removed, which is why the first click on a rebuilt column always gets past the
        // inequality check.
        private TextView selectedFloorView = null;
        @Override
        public void onClick(View v) {
            if (v != selectedFloorView) {
                if (selectedFloorView != null) {
                    selectedFloorView.setBackgroundResource(R.drawable.btn_floor_white);
                    selectedFloorView.setTextColor(Color.BLACK);
                }
                TextView view = (TextView) v;
                view.setBackgroundResource(R.drawable.btn_floor_black);
                view.setTextColor(Color.WHITE);
                selectedFloorView = view;
                // The tag holds the floor name set in showFloor, which is the key Map.getFloor is
                // queried with.
                mPresenter.onFloorClick(v.getTag().toString());
            }
        }
    };

    /**
     * Both extras are Strings and are read back with getString in onCreateContent.
     */
    public static Intent newInstance(Context context, String mapName, String selectedSvgId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("mapName", mapName);
        bundle.putString("selectedSvgId", selectedSvgId);
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected View onCreateContent(Bundle savedInstanceState) {
        // Inflated without attaching; the root view is returned at the end of this method instead.
        mBinding = DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.activity_map, getContentView(), false);
        Bundle bundle = getIntent().getExtras();
        String mapName = bundle.getString("mapName");
        String selectedSvgId = bundle.getString("selectedSvgId");

        Log.d(TAG, "mapName = " + mapName);
        Log.d(TAG, "selectedSvgId = " + selectedSvgId);

        // The presenter casts this context to MapView, so this activity must keep implementing
        // that interface.
        mPresenter = new MapPresenter(this, mapName, selectedSvgId);

        setRetryButtonClickListener(new RetryButtonClickListener() {
            @Override
            public void onRetryButtonClick() {
                // reloadMap retries the map most recently requested. After a floor switch that can
                // be a different map from the one in the intent.
                mPresenter.reloadMap();
            }
        });

        mBinding.imvMap.setOnLoadSvgFailListener(mLoadSvgFailListener);
        // INVISIBLE rather than GONE, so the panel keeps its layout space until a store is shown.
        hideStoreName();
        return mBinding.getRoot();
    }

    @Override
    protected Toolbar getToolbar() {
        return null;
    }


    @Override
    protected BaseMVP.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void showError(boolean isError) {
        // The content view and the error view are shown as exclusive alternatives.
        showContentView(!isError);
        showErrorView(isError);
    }

    @Override
    public void showLoading(boolean show) {
        // Loading only hides the map with GONE; no progress indicator is shown here.
        mBinding.imvMap.setVisibility((show)? View.GONE : View.VISIBLE);
    }

    @Override
    public void showFloor(ArrayList<String> floorNames) {
        // Clears the previous floor's buttons so that reloading a map does not duplicate them.
        // Each button's tag equals its text, and selectedFloor matches on that tag.
        mBinding.floorContainer.removeAllViews();
        for (int i = 0; i < floorNames.size(); i++) {
            ItemMapFloorBinding itemMapFloorBinding = DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.item_map_floor, mBinding.floorContainer, true);
            itemMapFloorBinding.txtFloor.setText(floorNames.get(i));
            itemMapFloorBinding.txtFloor.setTag(floorNames.get(i));
            itemMapFloorBinding.txtFloor.setOnClickListener(mOnFloorClickListener);
        }
    }

    @Override
    public void showStoreName(MapObject mapObject) {
        mBinding.storeNameContainer.setVisibility(View.VISIBLE);
        mBinding.txtStoreName.setText(mapObject.getName());
        mBinding.txtStoreName.setVisibility(View.VISIBLE);
        // Parsed objects use optString, so a missing logo arrives as "" and hides the image
        // instead of loading it.
        if (!TextUtils.isEmpty(mapObject.getLogoUrl())) {
            mBinding.imvStore.setVisibility(View.VISIBLE);
            Glide.with(this).load(mapObject.getLogoUrl()).crossFade().into(mBinding.imvStore);
        }else {
            mBinding.imvStore.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideStoreName() {
        mBinding.storeNameContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void selectedStore(String svgId) {
        // The presenter passes null here when the loaded map has no preselected object.
        mBinding.imvMap.selectedStore(svgId);
    }

    @Override
    public void selectedFloor(final String floorName) {
        // performClick keeps the listener's remembered button in step. It reaches the presenter
        // for the floor already shown, which the presenter ignores. With no matching tag, for
        // example currentFloor "", every button is white.
        if (mBinding.floorContainer.getChildCount() != 0) {
            for (int i = 0; i < mBinding.floorContainer.getChildCount(); i++) {
                TextView view = (TextView) mBinding.floorContainer.getChildAt(i);
                if (view.getTag().toString().equals(floorName)) {
                    view.performClick();
                    view.setBackgroundResource(R.drawable.btn_floor_black);
                    view.setTextColor(Color.WHITE);
                } else {
                    view.setBackgroundResource(R.drawable.btn_floor_white);
                    view.setTextColor(Color.BLACK);
                }
            }
        }
    }

    @Override
    public void showMap(String url, String id, String base64) {
        // The presenter passes an empty id when nothing is preselected, so the map loads without a
        // highlighted area.
        if (TextUtils.isEmpty(id)) {
            mBinding.imvMap.loadMap(url);
        }else {
            mBinding.imvMap.loadMapWithSvgId(url, id);
        }
        // The click listener is set again on every load; a later call only replaces it.
        mBinding.imvMap.setOnMapClickListener(this);
    }

    @Override
    public void setSvgIdStore(HashMap<String, MapObject> storeSvgIdModels) {
        mBinding.imvMap.setStore(storeSvgIdModels);
    }

    @Override
    public void onMapClick(final String id) {
        //call on ui thread
        Handler handler = new Handler(getMainLooper());
        // showStoreName touches views, so the presenter call is posted to the main looper and does
        // not run on whatever thread the map view reports clicks from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mPresenter.onMapClick(id);
            }
        });
    }


}
