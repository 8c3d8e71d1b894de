/*
 * Reads and changes which users belong to which role, where each role is a jBPM Swimlane. The
 * swimlane's actor id expression holds one user id, and its pooled actors expression holds a
 * comma-separated list of user ids. Lookups run named Hibernate queries on the DBContext session
 * and copy each Swimlane's id and name into a new Actor. Every method here that returns a List
 * returns null instead of an empty list. The write methods first confirm the role through
 * getActorById, then build a comma-separated id string and pass it to a named update query,
 * writing a system log entry in a finally block.
 */
package com.dravilio.organize.hibernate;

import com.dravilio.exception.DataNotExistException;
import com.dravilio.exception.Message;
import com.dravilio.exception.OperateFalseException;
import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_SystemLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;
import com.dravilio.organize.Actor;
import com.dravilio.organize.User;
import com.dravilio.organize.UserManage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;

public class ActorSession {
	/**
	 * Audit writer built over the same DBContext passed to the constructor.
	 */
	LogManage logger = null;
	DBContext dbContext = null;
    public ActorSession(DBContext DBCon){
        dbContext = DBCon;
        logger = new LogManage(new Log4DB(DBCon));
    }

    /**
     * 查找所有的角色
     */
    @SuppressWarnings("unchecked")
	public List getActor(){        
        // Each row is cast to Swimlane, so the named query must return Swimlane entities or the
        // loop throws ClassCastException.
        Query query = dbContext.getSession().getNamedQuery("ActorSession.getActor");

        List<Actor> actors = new ArrayList<Actor>();
        Swimlane swimlane;
        Iterator iter = query.list().iterator();
        while(iter.hasNext()) {
        	swimlane = (Swimlane)iter.next();
        	Actor actor = new Actor();
        	actor.setActorId(swimlane.getId());
        	actor.setActorName(swimlane.getName());
        	actors.add(actor);
        }
        // Callers must test for null before iterating, since no match gives null rather than an
        // empty list.
        if(actors.size() == 0)
        	return null;
        return actors;
    }
    
    /**
     * 根据查找节点下任务中所有角色
     */
    @SuppressWarnings("unchecked")
	public List getActorByNode(long nodeId){
    	// Zero is treated as a missing id and rejected before any query runs.
    	if (0 == nodeId)
    		throw new IllegalArgumentException(Message.getMessage("WFME0002", "节点ID"));
    	
        Query query = dbContext.getSession().getNamedQuery("ActorSession.getActorByNode");
        query.setLong("nodeId", nodeId);
        
        List<Actor> actors = new ArrayList<Actor>();
        
        Task task;
        Iterator iter = query.list().iterator();
        while(iter.hasNext()) {
        	task = (Task)iter.next();
        	Actor actor = new Actor();
        	// Each task adds its swimlane, so two tasks sharing a swimlane add the same role
        	// twice, and a task with no swimlane throws NullPointerException here.
        	actor.setActorId(task.getSwimlane().getId());
        	actor.setActorName(task.getSwimlane().getName());
        	actors.add(actor);
        }
        
        if(actors.size() == 0)
        	return null;
        return actors;
    }
    
    /**
     * 查找用户是哪些角色
     */
    @SuppressWarnings("unchecked")
	public List getActorByUser(long userId){
    	if (0 == userId)
    		throw new IllegalArgumentException(Message.getMessage("WFME0002", "用户ID"));    	
        Query query = dbContext.getSession().getNamedQuery("ActorSession.getActorByUser");
        // The id is bound as text, so 42 becomes "42", for the exact-match comparison with the
        // swimlane expressions.
        query.setString("userId", Long.valueOf(userId).toString());
        // The id is matched as a whole entry in a comma-separated list, not as a substring.
        // "%,42,%" finds 42 in the middle of a list, line 105 ("42,%") finds it at the start and
        // line 116 ("%,42") at the end. The plain userId parameter covers the case where the whole
        // actor id or pooled actors value equals the id.
        query.setString("userIds", "%"+","+Long.valueOf(userId).toString()+","+"%");
        Iterator iter = query.list().iterator();
        
        List<Actor> actors = new ArrayList<Actor>();
        Swimlane swimlane;
        while(iter.hasNext()) {
        	swimlane = (Swimlane)iter.next();
        	Actor actor = new Actor();
        	actor.setActorId(swimlane.getId());
        	actor.setActorName(swimlane.getName());
        	actors.add(actor);
        }
        
       // The same actors list keeps growing across all three queries, and nothing removes a
       // swimlane that more than one pattern matches.
       query = dbContext.getSession().getNamedQuery("ActorSession.getActorByUserLike");
       query.setString("userIds", Long.valueOf(userId).toString()+","+"%");
       iter = query.list().iterator();
       while(iter.hasNext()) {
    	   	swimlane = (Swimlane)iter.next();
       		Actor actor = new Actor();
       		actor.setActorId(swimlane.getId());
       		actor.setActorName(swimlane.getName());
       		actors.add(actor);
       }
       
       query = dbContext.getSession().getNamedQuery("ActorSession.getActorByUserLike");
       query.setString("userIds",  "%"+","+Long.valueOf(userId).toString());
       iter = query.list().iterator();
       while(iter.hasNext()) {
    	   	swimlane = (Swimlane)iter.next();
       		Actor actor = new Actor();
       		actor.setActorId(swimlane.getId());
       		actor.setActorName(swimlane.getName());
       		actors.add(actor);
       }
       
       if(actors.size() == 0)
    	   return null;
       return actors;
    }
    
    /**
     * 根据角色查找所有用户
     * @param actorId
     */
    @SuppressWarnings("unchecked")
	public List getUserByActor(long actorId){
    	if (0 == actorId)
    		throw new IllegalArgumentException(Message.getMessage("WFME0002", "角色ID"));  
    	// getActorById runs the same named query, so a missing role surfaces here as
    	// DataNotExistException.
    	if(getActorById(actorId) == null)
    		throw new DataNotExistException(Message.getMessage("WFME0001", "角色ID"));
        Query query = dbContext.getSession().getNamedQuery("ActorSession.getUserByActor");
        query.setLong("actorId", actorId);
        Swimlane swimlane = (Swimlane)query.uniqueResult();
        if(swimlane == null)
        	return null;
        
        List<User> userList = new ArrayList<User>();
        UserManage userManage = new UserManage(this.dbContext);
        
        String actorIdExpression = swimlane.getActorIdExpression();
        if(actorIdExpression != null && !"".equals(actorIdExpression)){
        	// The actor id expression must be a plain decimal user id; any other text makes
        	// parseLong throw NumberFormatException.
        	Long userId = Long.parseLong(actorIdExpression);
        	userList.add(userManage.loadUser(userId));
        }
        
        String pooledActorsExpression = swimlane.getPooledActorsExpression();
        if(pooledActorsExpression != null && !"".equals(pooledActorsExpression)){
	        // Entries are split on commas with no trimming, so "7,8" loads users 7 and 8 but "7,
	        // 8" fails on " 8". An id that appears in both expressions is loaded twice.
	        String[] users = pooledActorsExpression.split(",");
	        for(int i=0; i<users.length; i++){
	        	Long userId = Long.parseLong(users[i]);
	        	userList.add(userManage.loadUser(userId));
	        }
        }
        if(userList.size() == 0)
        	return null;
        return userList;
    }

    /**
     * 根据ID查找角色
     * @param actorId
     */
    @SuppressWarnings("unchecked")
	public Actor getActorById(long actorId){
    	if (0 == actorId)
    		throw new IllegalArgumentException(Message.getMessage("WFME0002", "角色ID")); 
        // Reuses the getUserByActor named query to fetch the swimlane row for this id;
        // uniqueResult throws if more than one row matches.
        Query query = dbContext.getSession().getNamedQuery("ActorSession.getUserByActor");
        query.setLong("actorId", actorId);
        Swimlane swimlane = (Swimlane)query.uniqueResult();
        if(swimlane == null)
        	return null;
        
        Actor actor = new Actor();                
        actor.setActorId(swimlane.getId());
        actor.setActorName(swimlane.getName());
        
        return actor;
    }
    
    /**
     * 删除某一角色下的用户
     */
    public void deleteActorUser(long actorId){
    	if (0 == actorId)
    		throw new IllegalArgumentException(Message.getMessage("WFME0002", "角色ID")); 
    	if(getActorById(actorId) == null)
    		throw new IllegalArgumentException(Message.getMessage("WFME0001", "角色ID"));
    	try{
    		Query query = dbContext.getSession().getNamedQuery("ActorSession.deleteActorUser");
    		query.setLong("actorId", actorId);
    		query.executeUpdate();
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		throw new RuntimeException(e);
    	}
    	finally{
       		// Because this runs in finally, the entry is written whether the update succeeded or
       		// threw, and then any wrapped exception propagates.
       		ISC_SystemLog log = new ISC_SystemLog();
    		log.setAction("删除某角色上所有用户");
    		log.setlogmessage("角色actorId=" + actorId);
    		log.setloglevel("1");
    		log.setloger("system");
    		log.setlogtime(new Date());
    		logger.write(log);
    	}
    }
    
    /**
     * 为某一角色添加对应用户
     */
    @SuppressWarnings("unchecked")
	public void addActorUser(long actorId, List userIds){
    	if (0 == actorId)
    		throw new IllegalArgumentException(Message.getMessage("WFME0002", "角色ID")); 
    	if(getActorById(actorId) == null)
    		throw new DataNotExistException(Message.getMessage("WFME0001", "角色ID"));
    	
    	// Current users are read back first so the update keeps them, and the new ids are appended
    	// after them. For example, existing users 3 and 5 plus new [7] give "3,5,7", and new [5]
    	// gives "3,5,5" because no deduplication happens.
    	List oldUsers = getUserByActor(actorId);
    	String userIdsStr = "";
    	if(!(oldUsers == null || oldUsers.size() == 0)){
    		userIdsStr = Long.valueOf(((User)oldUsers.get(0)).getId()).toString();
    		for(int i=1; i<oldUsers.size(); i++){
    			userIdsStr += ("," + Long.valueOf(((User)oldUsers.get(i)).getId()).toString());
    		}
    	}
    	
    	if(!(userIds == null || userIds.size() == 0)){
	    	if("".equals(userIdsStr))
	    		userIdsStr = userIds.get(0).toString();
	    	else
	    		userIdsStr += ("," + userIds.get(0).toString());
	    	for(int i=1; i<userIds.size(); i++){
	    		userIdsStr+= ("," + userIds.get(i).toString());
	    	}
    	}
        try{
        	Query query = null;
        	// A comma means more than one id and selects addActorUsers, while a single id such as
        	// "7" selects addOneActorUser. With no existing and no new users, the string stays
        	// empty and addOneActorUser runs with that empty value.
        	if(userIdsStr.contains(","))
        		query = dbContext.getSession().getNamedQuery("ActorSession.addActorUsers");
        	else 
        		query = dbContext.getSession().getNamedQuery("ActorSession.addOneActorUser");
	    	query.setLong("actorId", actorId);
	    	query.setString("userId", userIdsStr); 
	    	query.executeUpdate();
        }
        catch(Exception e){
        	e.printStackTrace();
        	throw new RuntimeException(e);
        }
        finally{
           	ISC_SystemLog log = new ISC_SystemLog();    		
    		log.setAction("为某一角色添加对应用户");
    		log.setlogmessage("角色actorId=" + actorId + "添加的用户：" + userIdsStr);
    		log.setloglevel("1");
    		log.setloger("system");
    		log.setlogtime(new Date());
        	logger.write(log);
        }
    }

    /**
     * 为某一角色设置对应用户
     */
    @SuppressWarnings("unchecked")
	public void setActorUser(long actorId, List userIds){    	
    	if (0 == actorId)
    		throw new IllegalArgumentException(Message.getMessage("WFME0002", "角色ID")); 
    	if(getActorById(actorId) == null)
    		throw new DataNotExistException(Message.getMessage("WFME0001", "角色ID"));
        
        // Unlike addActorUser, current users are not merged in; the string comes only from
        // userIds.
        String userIdsStr = null;
        try{
        	// A null or empty userIds throws here, inside the try, so it surfaces as
        	// OperateFalseException and the log line shows null for the users.
        	userIdsStr = userIds.get(0).toString();
        	for(int i=1; i<userIds.size(); i++){
        		userIdsStr += ("," + userIds.get(i).toString());
        	}
        	Query query = null;
        	if(userIdsStr.contains(","))
        		query = dbContext.getSession().getNamedQuery("ActorSession.addActorUsers");
        	else 
        		query = dbContext.getSession().getNamedQuery("ActorSession.addOneActorUser");
	    	query.setLong("actorId", actorId);
	    	query.setString("userId", userIdsStr);    
	    	query.executeUpdate();
        }catch(Exception e){
        	e.printStackTrace();
        	throw new OperateFalseException(Message.getMessage("WFME0007", "设置角色用户"));
        }
        finally{
           	ISC_SystemLog log = new ISC_SystemLog();    		
    		log.setAction("设置角色用户");
    		log.setlogmessage("角色actorId=" + actorId + "设置的用户：" + userIdsStr);
    		log.setloglevel("1");
    		log.setloger("system");
    		log.setlogtime(new Date());
        	logger.write(log);
        }
    }
    /**
     * Returns Task objects matched by actor name. A processDefinitionID of 0 keeps every task; any
     * other value keeps only tasks whose process definition id equals it, filtered in Java after
     * the query.
     */
    public List getNodeByActor(long processDefinitionID,String actorName){
    	
    	Query query = dbContext.getSession().getNamedQuery("ActorSession.getNodeByActor");
        query.setString("actorName", actorName) ;
        List nodes = new ArrayList();
        
        Task task = null;
        Iterator iter = query.list().iterator();
        while(iter.hasNext()) {
        	task = (Task)iter.next();
        	if(0 != processDefinitionID){
	        	if(task.getProcessDefinition().getId() == processDefinitionID){
	        		nodes.add(task);
	        	}
        	}else 
        		nodes.add(task);
        }
        if(nodes.size()==0)
        	return null;        
        return nodes;
    }


}
