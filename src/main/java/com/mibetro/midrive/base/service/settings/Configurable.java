package com.mibetro.midrive.base.service.settings;

/**
 * 可配置项目，用于可以匹配到功能对象各种配置
 */
public interface Configurable<T> {

	/**
	 * Key that matches this item to its feature's configuration.
	 */
	String getKey();

	void setValue(T value);

	void onSelected(int position, String Key);

	void setChecked(boolean isChecked);
}
