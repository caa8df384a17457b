/*
 * Builds EventLog instances for dependency injection from a provider of AdEventReporter.
 */
package com.inmobi.blend.ads.utils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventLog_Factory implements Factory<EventLog> {
  private final Provider<AdEventReporter> adEventReporterProvider;

  public EventLog_Factory(Provider<AdEventReporter> adEventReporterProvider) {
    this.adEventReporterProvider = adEventReporterProvider;
  }

  @Override
  public EventLog get() {
    // Each get call makes a new EventLog with a reporter freshly pulled from the provider.
    return new EventLog(adEventReporterProvider.get());
  }

  public static EventLog_Factory create(Provider<AdEventReporter> adEventReporterProvider) {
    return new EventLog_Factory(adEventReporterProvider);
  }

  /**
   * Builds an EventLog from a reporter the caller already has, without going through a provider.
   */
  public static EventLog newInstance(AdEventReporter adEventReporter) {
    return new EventLog(adEventReporter);
  }
}
