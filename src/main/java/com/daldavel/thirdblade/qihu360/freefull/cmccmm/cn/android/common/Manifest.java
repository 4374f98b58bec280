/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.daldavel.thirdblade.qihu360.freefull.cmccmm.cn.android.common;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.daldavel.thirdblade.qihu360.freefull.cmccmm.cn.android.common.permission.C2D_MESSAGE";
	}
}
