/*
 * Sets the view-model factory on a MobilePipActivity. injectMembers pulls one factory from the
 * stored Provider and hands it to the static injectViewModelFactory, which writes the activity's
 * viewModelFactory field directly.
 */
package com.tordanor.android.ui_mobile;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MobilePipActivity_MembersInjector implements MembersInjector<MobilePipActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public MobilePipActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<MobilePipActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new MobilePipActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(MobilePipActivity instance) {
    // The provider is asked once for each injected activity, so every injection receives whatever
    // instance the provider yields for that request.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(MobilePipActivity instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
