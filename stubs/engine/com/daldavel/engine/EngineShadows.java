/*
 * Under Robolectric, replaces the native methods of SocialMedia, Qihoo and CUserDefined with
 * bodies that only record and print each call and its arguments through Engine.
 */
package com.daldavel.engine;

import com.daldavel.module.qihoo.Qihoo;
import com.daldavel.module.socialmedia.SocialMedia;
import com.daldavel.thirdblade.qihu360.freefull.cmccmm.cn.android.common.CUserDefined;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's native side: each shadow takes the place of the native methods one
 * class declares and hands every call to Engine. Listed in robolectric.properties.
 */
public class EngineShadows {
	@Implements(SocialMedia.class)
	public static class ShadowSocialMedia {
		@Implementation
		protected static void jniInitialize(SocialMedia sm) {
			Engine.receive("jniInitialize", sm);
		}

		@Implementation
		protected static void jniUninitialize() {
			Engine.receive("jniUninitialize");
		}

		@Implementation
		protected static void jniResultPostImageFromUrl(String index, int imgType, byte[] imgData, int _width, int _height, int _type) {
			Engine.receive("jniResultPostImageFromUrl", index, imgType, imgData, _width, _height, _type);
		}

		@Implementation
		protected static void jniResultPostSocialMedia(int _type, int _method, int _code, String _param, Object _value, Object _cmd, Object _context) {
			Engine.receive("jniResultPostSocialMedia", _type, _method, _code, _param, _value, _cmd, _context);
		}
	}

	@Implements(Qihoo.class)
	public static class ShadowQihoo {
		@Implementation
		protected void jniInitialize() {
			Engine.receive("qihooJniInitialize");
		}

		@Implementation
		protected void jniUninitialize() {
			Engine.receive("qihooJniUninitialize");
		}

		@Implementation
		protected void qihooCallback(int type, String data, int ndkcb) {
			Engine.receive("qihooCallback", type, data, ndkcb);
		}
	}

	@Implements(CUserDefined.class)
	public static class ShadowCUserDefined {
		@Implementation
		protected static void nativeAndroidThreadUnzipResource() {
			Engine.receive("nativeAndroidThreadUnzipResource");
		}
	}
}
