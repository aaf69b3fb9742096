/*
 * Builds MobilePipViewModel instances from five presenter providers. The constructor stores the
 * providers, and get() resolves each one and passes the results to newInstance, which calls the
 * view-model constructor. The static create wraps providers in a new factory, while the static
 * newInstance builds a view model from presenters that are already resolved.
 */
package com.tordanor.android.ui_mobile.pip;

import com.tordanor.android.catchup_ui.presenter.CatchupPresenterUI;
import com.tordanor.android.live_events_ui.presenter.LiveEventsPresenter;
import com.tordanor.android.tv_ui.presenter.LivePresenterUI;
import com.tordanor.android.vod_ui.presenter.movies.MoviesPresenterUI;
import com.tordanor.android.vod_ui.presenter.tv_shows.TvShowPresenterUI;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MobilePipViewModel_Factory implements Factory<MobilePipViewModel> {
  /**
   * The providers are kept unresolved so that presenters are looked up only when get() runs, not
   * when the factory is built.
   */
  private final Provider<TvShowPresenterUI> tvShowPresenterProvider;

  private final Provider<MoviesPresenterUI> moviesPresenterProvider;

  private final Provider<LivePresenterUI> tvPresenterProvider;

  private final Provider<CatchupPresenterUI> catchupPresenterProvider;

  private final Provider<LiveEventsPresenter> liveEventsPresenterProvider;

  public MobilePipViewModel_Factory(Provider<TvShowPresenterUI> tvShowPresenterProvider,
      Provider<MoviesPresenterUI> moviesPresenterProvider,
      Provider<LivePresenterUI> tvPresenterProvider,
      Provider<CatchupPresenterUI> catchupPresenterProvider,
      Provider<LiveEventsPresenter> liveEventsPresenterProvider) {
    this.tvShowPresenterProvider = tvShowPresenterProvider;
    this.moviesPresenterProvider = moviesPresenterProvider;
    this.tvPresenterProvider = tvPresenterProvider;
    this.catchupPresenterProvider = catchupPresenterProvider;
    this.liveEventsPresenterProvider = liveEventsPresenterProvider;
  }

  @Override
  public MobilePipViewModel get() {
    // The argument order must match the view-model constructor: TV shows, movies, live TV,
    // catch-up, live events. Providers are resolved left to right, once per get() call.
    return newInstance(tvShowPresenterProvider.get(), moviesPresenterProvider.get(), tvPresenterProvider.get(), catchupPresenterProvider.get(), liveEventsPresenterProvider.get());
  }

  /**
   * Does the same as calling the constructor, but gives a static way to obtain the factory.
   */
  public static MobilePipViewModel_Factory create(
      Provider<TvShowPresenterUI> tvShowPresenterProvider,
      Provider<MoviesPresenterUI> moviesPresenterProvider,
      Provider<LivePresenterUI> tvPresenterProvider,
      Provider<CatchupPresenterUI> catchupPresenterProvider,
      Provider<LiveEventsPresenter> liveEventsPresenterProvider) {
    return new MobilePipViewModel_Factory(tvShowPresenterProvider, moviesPresenterProvider, tvPresenterProvider, catchupPresenterProvider, liveEventsPresenterProvider);
  }

  /**
   * Bypasses the providers entirely, so callers must supply all five presenters themselves.
   */
  public static MobilePipViewModel newInstance(TvShowPresenterUI tvShowPresenter,
      MoviesPresenterUI moviesPresenter, LivePresenterUI tvPresenter,
      CatchupPresenterUI catchupPresenter, LiveEventsPresenter liveEventsPresenter) {
    return new MobilePipViewModel(tvShowPresenter, moviesPresenter, tvPresenter, catchupPresenter, liveEventsPresenter);
  }
}
