package com.tordanor.android.base_ui.stb;

import androidx.annotation.Nullable;

import com.tordanor.android.base_core.domain.NavigationItems;
import com.tordanor.android.base_ui.common.OutSideEventManager;

/**
 * The STB host activity implements this; StbBaseMvvmFragment reaches it by casting its context.
 * Java, so that Kotlin callers set the outside-event listener both through its setter and as a
 * property.
 */
public interface StbRouter {

    void showNavigationBar();

    @Nullable
    OutSideEventManager getOutSideEventListener();

    void setOutSideEventListener(@Nullable OutSideEventManager outSideEventManager);

    @Nullable
    NavigationItems getCurrentNavItem();
}
