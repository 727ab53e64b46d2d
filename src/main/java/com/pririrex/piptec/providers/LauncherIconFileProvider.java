/*
 * Adds nothing to HellFileProvider, giving it a class of this package.
 */
package com.pririrex.piptec.providers;

import haibison.android.simpleprovider.HellFileProvider;

public class LauncherIconFileProvider extends HellFileProvider {
}
