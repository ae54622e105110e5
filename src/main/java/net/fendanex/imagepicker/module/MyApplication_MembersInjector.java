/*
 * Implements Dagger's MembersInjector for MyApplication. It first runs the injector supplied for
 * the Application superclass, then sets the instance's appContext field from the context provider.
 * The context is fetched from the provider on each injection, and the static create method only
 * forwards to the constructor.
 */
package net.fendanex.imagepicker.module;

import android.app.Application;
import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MyApplication_MembersInjector implements MembersInjector<MyApplication> {
  private final MembersInjector<Application> supertypeInjector;
  private final Provider<Context> appContextProvider;

  public MyApplication_MembersInjector(
      MembersInjector<Application> supertypeInjector, Provider<Context> appContextProvider) {
    // These null checks run only when Java assertions are enabled; otherwise a null argument is
    // stored and fails on first use.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert appContextProvider != null;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public void injectMembers(MyApplication instance) {
    // A null instance is rejected before either injector runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.appContext = appContextProvider.get();
  }

  public static MembersInjector<MyApplication> create(
      MembersInjector<Application> supertypeInjector,
      Provider<Context> appContextProvider) {
    return new MyApplication_MembersInjector(supertypeInjector, appContextProvider);
  }
}
