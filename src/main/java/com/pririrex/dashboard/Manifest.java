/*
 * Holds a permission name string as a compile-time constant inside a nested permission class.
 */
package com.pririrex.dashboard;

final public class Manifest {
	public static final class permission {
		/**
		 * Callers referencing this constant get its value inlined when they compile.
		 */
		public static final String GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST = "com.example.linesfree.GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
	}
}
