/*
 * Holds a mail server's connection settings. It loads them from, and writes them back to,
 * constants in one fixed class through ConstantManage. loadMailServer copies each constant whose
 * id matches one of four fixed numbers into the matching field. save builds four Constant objects
 * from the current fields and passes them in a single call. Sender name and repeat-mail flag are
 * set only through setters; neither load nor save touches them.
 */
package com.dravilio.mail;

import com.dravilio.constant.Constant;
import com.dravilio.constant.ConstantManage;
import com.dravilio.hibernate.DBContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MailServer implements Serializable{
	private static final long serialVersionUID = 1L;
	
	//邮件服务器的所属分类编号
	private static final String mailServerClassID = "001";
	//邮件服务器IP的常量编号
	private static final String mailServerIPConstantNumber = "000001";
	//邮件服务器登录名的常量编号
	private static final String mailServerUserNameConstantNumber = "000002";
	//邮件服务器登录密码的常量编号
	private static final String mailServerPassWordConstantNumber = "000003";
	//邮件服务器端口的常量编号
	private static final String mailServerPortConstantNumber = "000005";
	
	/**
	 * Kept as text; this default stays in effect unless a port constant is loaded.
	 */
	private String serverPort = "25";
	//邮件服务器地址
	private String serverip = "";
	//邮件服务器连接用户名
	private String username = "";
	//邮件服务器连接密码
	private String password = "";
	//发件人显示名
	private String sendername = "";
	//是否重复邮件
	private String repeatmail = "";

	private DBContext dbcontext = null;
	
	/**
	 * Only stores the context; fields keep their defaults until loadMailServer runs.
	 */
	public MailServer(DBContext dbcontext){
		this.dbcontext = dbcontext;
	}
	
	/**
	 * 从构成管理中取得邮件服务器定义
	 *
	 */
	public void loadMailServer(){
		//临时变量
		String tmpstring = "";
		
		//根据邮件服务器的所属分类读取邮件服务器信息
		ConstantManage constantmanage = new ConstantManage(this.dbcontext);
		//取得邮件服务器的信息
		List constants = constantmanage.getConstantsInClass(MailServer.mailServerClassID);
		// A null or empty list leaves all fields at their current values.
		if(null != constants && constants.size()>0){
			//遍历获得的构成信息，生成邮件服务器对象
			for(int i=0;i<constants.size();i++){
				tmpstring = "";
				// Appending an empty string turns the id, whatever its type, into text for exact
				// string comparison with the fixed numbers.
				tmpstring = ((Constant)constants.get(i)).getConstantid() + "";
				// The four checks are independent: a constant matching none is skipped, and if two
				// share an id, the later one wins.
				if(MailServer.mailServerIPConstantNumber.equals(tmpstring) ){
					this.setServerip(((Constant)constants.get(i)).getValue());
				}
				if(MailServer.mailServerUserNameConstantNumber.equals(tmpstring) ){
					this.setUsername(((Constant)constants.get(i)).getValue());
				}
				if(MailServer.mailServerPassWordConstantNumber.equals(tmpstring) ){
					this.setPassword(((Constant)constants.get(i)).getValue());
				}
				if(MailServer.mailServerPortConstantNumber.equals(tmpstring) ){
					this.setServerPort(((Constant)constants.get(i)).getValue());
				}
				
				// These prints run once per constant, matched or not, so a list of five constants
				// prints ten lines.
				System.out.println("mailServerPortConstantNumber: " + MailServer.mailServerPortConstantNumber);
				System.out.println("ServerPort: " + this.getServerPort());
			}
		}
	}
	
	/**
	 * 把配置信息写回构成表中
	 *
	 */
	public void save(){
		// Current field values are written as they stand, so fields never loaded or set go out as
		// empty strings and the port as "25".
		List<Constant>  constants = new ArrayList<Constant>();
		//用于写回邮件服务器所属分类的构成信息
		ConstantManage constantmanage = new ConstantManage(this.dbcontext);
		//构成信息
		Constant constant = null;
		//构成对象1：邮件服务器IP
		constant  =new Constant();
		constant.setClassid(MailServer.mailServerClassID);
		constant.setConstantid(MailServer.mailServerIPConstantNumber);
		constant.setValue(this.serverip);
		constants.add(constant);
		//构成对象2：邮件服务器登录名
		constant  =new Constant();
		constant.setClassid(MailServer.mailServerClassID);
		constant.setConstantid(MailServer.mailServerUserNameConstantNumber);
		constant.setValue(this.username);
		constants.add(constant);
		//构成对象3：邮件服务器密码
		constant  =new Constant();
		constant.setClassid(MailServer.mailServerClassID);
		constant.setConstantid(MailServer.mailServerPassWordConstantNumber);
		constant.setValue(this.password);
		constants.add(constant);

		//构成对象4：邮件服务器端口
		constant  =new Constant();
		constant.setClassid(MailServer.mailServerClassID);
		constant.setConstantid(MailServer.mailServerPortConstantNumber);
		constant.setValue(this.serverPort);
		constants.add(constant);
		
		// All four constants, in the order IP, user, password, port, go to ConstantManage in one
		// call.
		constantmanage.setConstants(constants);
	}

	
	//以下是简单的设值取值代码
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getRepeatmail() {
		return repeatmail;
	}
	/**
	 * Kept only in memory; neither loadMailServer nor save reads or writes it.
	 */
	public void setRepeatmail(String repeatmail) {
		this.repeatmail = repeatmail;
	}
	public String getSendername() {
		return sendername;
	}
	public void setSendername(String sendername) {
		this.sendername = sendername;
	}
	public String getServerip() {
		return serverip;
	}
	public void setServerip(String serverip) {
		this.serverip = serverip;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public String getServerPort() {
		return serverPort;
	}

	/**
	 * No format check is made; a loaded port constant replaces the value through this setter.
	 */
	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}
}
