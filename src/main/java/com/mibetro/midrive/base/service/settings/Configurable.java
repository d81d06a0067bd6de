package com.mibetro.midrive.base.service.settings;

/**
 * 请求的回调项，提供取消请求用的tag，接收响应或错误
 */
public interface Configurable<T> {

	/**
	 * Tag under which the request is queued and cancelled; null for none.
	 */
	String getTag();

	void onResponse(T value);

	void onError(int errorCode, String errorMessage);

	void setPaused(boolean paused);
}
