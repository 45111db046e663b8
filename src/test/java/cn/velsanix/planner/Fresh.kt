/*
 * Robolectric gives every test a new application and data directory, but statics outlive it: the
 * view-model factory singleton would hand Planner the first test's application with that app's
 * files, and the preferences DataStore delegate would keep its first file. fresh() drops both;
 * test classes call it from a field initialiser, so it runs before their activity starts.
 */
package cn.velsanix.planner

import androidx.lifecycle.ViewModelProvider

internal fun fresh() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val data = Class.forName("cn.velsanix.planner.StorageKt").getDeclaredField("data\$delegate").apply { isAccessible = true }.get(null)
    data.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(data, null)
}
