/*
 * Declares what a screen can show, an error state and a loading state, and the calls a presenter
 * receives, which mirror BaseActivity's callbacks.
 */
package com.sollalia.shobshopapp;

import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Contracts between a screen and its presenter; BaseActivity hands its lifecycle on to the presenter.
 */
public interface BaseMVP {

    interface View {
        void showError(boolean isError);

        void showLoading(boolean show);
    }

    interface Presenter {
        void getData();

        void onInit();

        void onStart();

        void onConfigurationChanged();

        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

        void onStop();

        /**
         * True when the activity is finishing, false when it is destroyed only to be recreated.
         */
        void onDestroy(boolean isFinishing);
    }
}
