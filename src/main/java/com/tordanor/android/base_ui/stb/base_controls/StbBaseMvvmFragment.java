package com.tordanor.android.base_ui.stb.base_controls;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.tordanor.android.base_core.domain.NavigationItems;
import com.tordanor.android.base_core.domain.finger_print.FingerPrintManager;
import com.tordanor.android.base_ui.common.OutSideEventManager;
import com.tordanor.android.base_ui.stb.StbRouter;

import javax.inject.Inject;

/**
 * Base of the STB screens. A screen injects itself in onCreate or just before onCreateView, so the
 * view model is built in onCreateView. Java, so that Kotlin callers read the navigation item and the
 * router both through their getters and as properties.
 */
public abstract class StbBaseMvvmFragment<VM extends ViewModel> extends Fragment {

    @Inject
    public ViewModelProvider.Factory viewModelFactory;

    /**
     * The account's fingerprint connection; a screen that shows video listens to it.
     */
    @Inject
    public FingerPrintManager fingerPrintManager;

    protected VM viewModel;

    @Nullable
    protected OutSideEventManager outSideEventManager;

    @NonNull
    public abstract NavigationItems getFragmentNavigationItemIdentification();

    @NonNull
    public abstract VM provideViewModel();

    @LayoutRes
    public abstract int provideLayoutId();

    public abstract void provideOutSideEventManager();

    /**
     * Null when the fragment is detached or its context does not implement StbRouter.
     */
    @Nullable
    public StbRouter getRouter() {
        Context context = getContext();
        return context instanceof StbRouter ? (StbRouter) context : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        viewModel = provideViewModel();
        return inflater.inflate(provideLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        provideOutSideEventManager();
    }
}
