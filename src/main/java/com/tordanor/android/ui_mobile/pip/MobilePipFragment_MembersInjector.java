/*
 * Injects a MobilePipFragment by reusing the base-fragment injector. injectMembers fills only the
 * view-model factory, passing the fragment to MobileBaseFragment_MembersInjector's static
 * injectViewModelFactory to do the write.
 */
package com.tordanor.android.ui_mobile.pip;

import androidx.lifecycle.ViewModelProvider;

import com.tordanor.android.base_ui.mobile.base_controls.MobileBaseFragment_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MobilePipFragment_MembersInjector implements MembersInjector<MobilePipFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public MobilePipFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<MobilePipFragment> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new MobilePipFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(MobilePipFragment instance) {
    // There is one provider lookup per call, and the fragment is accepted by the base injector's
    // static method, so the field it sets belongs to the base type.
    MobileBaseFragment_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }
}
