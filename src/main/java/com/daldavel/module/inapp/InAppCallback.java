package com.daldavel.module.inapp;

/**
 * The Java receiver of a billing module's results, used instead of native code when one is given.
 * value is a String[] on success, an ErrorStateValue on an error, or a String (cancel).
 */
public interface InAppCallback {
	void onResultInApp(int _state, String _pid, int _quantity, String _hubuid, String _orderKey, Object _value);
	void onResultLicense(int _result, String _message);

	/**
	 * An error: who raised it (the market's code, or "c2s"), its code and its message.
	 */
	static class ErrorStateValue {
		public ErrorStateValue(String _errorName, String _errorCode, String _errorMsg) {
			errorName = _errorName;
			errorCode = _errorCode;
			errorMsg = _errorMsg;
		}

		public final String errorName;
		public final String errorCode;
		public final String errorMsg;
	}
}
