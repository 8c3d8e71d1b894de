package com.dravilio.manage;

/**
 * 模板，实例，模板节点，实例节点标识类
 *
 */
public class AgentFlag
{

	/* 模板代理人标识 */
	public static String ModuleFlag = "1";
	/* 模板节点代理人标识 */
	public static String ModuleNodeFlag = "2";
	/* 实例代理人标识 */
	public static String InstanceFlag = "3";
	/* 实例节点代理人标识 */
	public static String InstanceTaskFlag = "4";
}
