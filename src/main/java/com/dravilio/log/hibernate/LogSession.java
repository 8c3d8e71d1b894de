/*
 * Persists and queries three kinds of log entity through the Hibernate log session that the
 * DBContext supplies. Writes and bulk deletes run inside a log transaction opened and closed
 * through DBContext; on any exception they roll it back and rethrow. Reads run straight on the
 * session. They fetch rows of one log type, optionally only those after a start time, or
 * process-log rows for one instance id.
 */
package com.dravilio.log.hibernate;

import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_ErrorLog;
import com.dravilio.log.def.ISC_ProcessLog;
import com.dravilio.log.def.ISC_SystemLog;
import com.dravilio.log.def.LogElement;
import com.dravilio.log.def.LogType;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class LogSession {
	
	private DBContext dbContext = null;
	private Session session = null;
	
	public LogSession(DBContext dbContext){
		this.dbContext = dbContext;
		// The session is taken once at construction, so every call on this object shares it with
		// the DBContext's log transactions.
		this.session = dbContext.getLogsession();
	}
	
	/**
	 * 写日志
	 * @param log 日志对象
	 */
	public void writeErrorLog(LogElement log){

	  try{
		  dbContext.beginLogTransaction();
		  // Matching uses exact runtime class, so a subclass or any other LogElement saves
		  // nothing, yet the transaction is still closed normally.
		  if(log.getClass().equals(ISC_ProcessLog.class))
			  session.save((ISC_ProcessLog)log);
		  if(log.getClass().equals(ISC_ErrorLog.class))
		      session.save((ISC_ErrorLog)log);
		  if(log.getClass().equals(ISC_SystemLog.class))
		      session.save((ISC_SystemLog)log);
		  dbContext.commitAndNewLogTransaction();
    }catch (Exception ex) {
	  // Any failure rolls back through DBContext and is wrapped unchecked, so callers see a
	  // RuntimeException carrying the cause.
	  dbContext.rollbackAndNewLogTransaction();
	  throw new RuntimeException(ex);
    }
	}
    
	/**
	 * 获取日志表全部记录
	 * @param logtype 日志类型
	 * @return 日志对象列表
	 */
	public List readLog(LogType logtype){
		// A null start date adds no where clause, so every row of the type is returned.
		return readLog(logtype, null);
	}

	/**
	 * 根据时间获取日志表记录
	 * @param logtype 日志类型
	 * @param begindate 开始时间
	 * @return 日志对象列表
	 */
	public List readLog(LogType logtype,Date begindate){
		List logList = null;
		String tablename = "";
		String sql = "";
		// The enum picks the HQL entity name; for ErrorLog the query becomes "select L from
		// com.dravilio.log.def.ISC_ErrorLog as L ".
		switch(logtype){
		case ProcessLog:
			tablename = "com.dravilio.log.def.ISC_ProcessLog";
			break;
		case ErrorLog:
			tablename = "com.dravilio.log.def.ISC_ErrorLog";
			break;
		case SystemLog:
			tablename = "com.dravilio.log.def.ISC_SystemLog";
			break;		
		}
		sql = "select L from "+tablename+" as L ";
		if(begindate != null)   //如果设置了日期，查询指定日期以后的记录
			  sql += "where L.logtime > :begindate ";
		
		Query query = session.createQuery(sql);
		if(begindate != null)
		query.setDate("begindate", begindate);
		logList = query.list();
		return(logList);
	}

	public List readLog(long instanceid){
		List logList = null;
		// Only process logs carry an instance id here; the match is on the InstanceID property.
		Query query = session.createQuery("select L from com.dravilio.log.def.ISC_ProcessLog as L where L.InstanceID = :InstanceID ");
		query.setLong("InstanceID", instanceid);
		logList = query.list();
		return(logList);
	}

	public void delete(LogType logtype,Date enddate){
		String tablename = "";
		String sql = "";
		switch(logtype){
		case ProcessLog:
			tablename = "com.dravilio.log.def.ISC_ProcessLog";
			break;
		case ErrorLog:
			tablename = "com.dravilio.log.def.ISC_ErrorLog";
			break;
		case SystemLog:
			tablename = "com.dravilio.log.def.ISC_SystemLog";
			break;		
		}
		// Rows at or before enddate are removed, the complement of readLog's strictly-after
		// filter.
		sql = "delete from "+tablename+" as L where L.logtime <= :enddate ";
		Query query = session.createQuery(sql);
		query.setDate("enddate", enddate);
		try{
			dbContext.beginLogTransaction();
			query.executeUpdate();
			dbContext.commitAndNewLogTransaction();
	    }catch (Exception ex) {
		  dbContext.rollbackAndNewLogTransaction();
		  throw new RuntimeException(ex);
	    }
	}		
	
}
