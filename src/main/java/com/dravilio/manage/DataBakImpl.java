/*
 * Implements bak() by printing two fixed marker lines to standard output, without using any
 * inherited ID.
 */
package com.dravilio.manage;

/**
 * 当前类是DataBak类的实现类
 *
 */
public class DataBakImpl extends DataBak
{

	/**
	 * 备份实现方法
	 *
	 */
	@Override
	public void bak()
	{
		System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
		System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
	}
}
