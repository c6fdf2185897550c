/*
 * Builds a frame of a content container above an error view with a Retry button, then fills the
 * container with the subclass's view. Each lifecycle, activity-result, permission and
 * configuration callback is forwarded to the subclass's presenter after the platform's own
 * handling. onCreate finishes this setup before presenter.onInit runs, so the presenter can show
 * or hide the content and error views at once. Subclasses switch between content and error with
 * showContentView and showErrorView, and they receive Retry taps through a listener they register.
 */
package com.sollalia.shobshopapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the screen's content above an error view with a Retry button, and hands the lifecycle on to
 * the presenter, whose onInit starts the first load.
 */
public abstract class BaseActivity extends Activity {

    private ViewGroup mContentView;
    private View mErrorView;
    /**
     * Stays null until a subclass calls setRetryButtonClickListener, so taps before that do
     * nothing.
     */
    private RetryButtonClickListener mRetryButtonClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        mContentView = findViewById(R.id.contentContainer);
        mErrorView = findViewById(R.id.errorView);
        findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRetryButtonClickListener != null) {
                    mRetryButtonClickListener.onRetryButtonClick();
                }
            }
        });
        // The subclass's view goes inside the container, so hiding the container also hides it.
        mContentView.addView(onCreateContent(savedInstanceState));
        // This is the last step: getPresenter must already return a presenter here, and every view
        // the presenter may touch exists by now.
        getPresenter().onInit();
    }

    protected abstract View onCreateContent(Bundle savedInstanceState);

    protected abstract Toolbar getToolbar();

    protected abstract BaseMVP.Presenter getPresenter();

    protected ViewGroup getContentView() {
        return mContentView;
    }

    protected void showContentView(boolean show) {
        // GONE rather than INVISIBLE, so the hidden view takes no space in the layout; the same
        // holds for the error view.
        mContentView.setVisibility((show) ? View.VISIBLE : View.GONE);
    }

    protected void showErrorView(boolean show) {
        mErrorView.setVisibility((show) ? View.VISIBLE : View.GONE);
    }

    protected void setRetryButtonClickListener(RetryButtonClickListener listener) {
        mRetryButtonClickListener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        getPresenter().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getPresenter().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells the presenter whether the screen is going away for good or only being
        // recreated.
        getPresenter().onDestroy(isFinishing());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getPresenter().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getPresenter().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getPresenter().onConfigurationChanged();
    }

    public interface RetryButtonClickListener {
        void onRetryButtonClick();
    }
}
