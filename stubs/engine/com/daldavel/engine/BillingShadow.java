package com.daldavel.engine;

import com.daldavel.module.inapp.DefaultBilling;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's native side of the billing modules: takes the place of DefaultBilling's
 * native result methods and hands every call to Engine. Listed in robolectric.properties.
 */
@Implements(DefaultBilling.class)
public class BillingShadow {
	@Implementation
	protected static void jniResultPostInApp(int _cbRef, int _state, String _pid, int _quantity, String _hubuid, String _orderKey, Object _value) {
		Engine.receive("jniResultPostInApp", _cbRef, _state, _pid, _quantity, _hubuid, _orderKey, _value);
	}

	@Implementation
	protected static void jniResultPostLicense(int _cbRef, int _result, String _message) {
		Engine.receive("jniResultPostLicense", _cbRef, _result, _message);
	}
}
