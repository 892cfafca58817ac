/*
 * Static lists the Expo host reads through two getters: one package and fifteen module classes.
 * Both lists sit in a nested holder class, so they are built only when either getter is first
 * called.
 */
package expo.modules;

import expo.modules.core.interfaces.Package;
import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules and packages, as Expo's autolinking lists them for the host.
 */
public class ExpoModulesPackageList {
  /**
   * The JVM initializes this holder once, on first use and under its class-initialization lock, so
   * the lists are built lazily without explicit locking.
   */
  private static class LazyHolder {
    /**
     * Arrays.asList returns a fixed-size list: adding or removing entries throws
     * UnsupportedOperationException.
     */
    static final List<Package> packagesList = Arrays.<Package>asList(
      new expo.modules.applifecycle.AppLifecyclePackage()
    );

    /**
     * Fifteen classes, the count AppStartTest asserts for the host's modules; the two have to
     * change together.
     */
    static final List<Class<? extends Module>> modulesList = Arrays.<Class<? extends Module>>asList(
      expo.modules.applifecycle.AppLifecycleModule.class,
      expo.modules.backgroundexecution.BackgroundExecutionModule.class,
      expo.modules.batterydrive.BatteryModule.class,
      expo.modules.cameraavailability.CameraAvailabilityModule.class,
      expo.modules.connectivitydrive.ConnectivityModule.class,
      expo.modules.cookiecleaner.CookieCleanerModule.class,
      expo.modules.geolocationdrive.ExpoGeolocationDriveModule.class,
      expo.modules.ioxusb.IoxUsbModule.class,
      expo.modules.keyless.KeylessModule.class,
      expo.modules.legacymigration.LegacyMigrationModule.class,
      expo.modules.nativewebview.NativeWebViewModule.class,
      expo.modules.opencab.OpenCabModule.class,
      expo.modules.pip.HosPipModule.class,
      expo.modules.screen.ScreenModule.class,
      expo.modules.systemoverlay.SystemOverlayModule.class
    );
  }

  public static List<Package> getPackageList() {
    return LazyHolder.packagesList;
  }

  public static List<Class<? extends Module>> getModulesList() {
    return LazyHolder.modulesList;
  }
}
