package com.mibetro.midrive.base.service.settings;

/**
 * 可配置项目,用于可以匹配到功能对象checked状态配置
 */
public interface Checkable {
	/**
	 * 是否选中
	 * @return
	 */
	boolean isChecked();
}
