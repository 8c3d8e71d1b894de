/*
 * Reads and writes Constant rows through the Hibernate session that the shared DBContext hands
 * out, using HQL queries keyed by class id and constant id. setConstant works as an upsert: it
 * looks the row up through getConstant, then either copies value and memo onto the first match and
 * flushes, or saves the passed object. setConstants simply runs setConstant over each list element
 * in order.
 */
package com.dravilio.constant.hibernate;

import com.dravilio.constant.Constant;
import com.dravilio.hibernate.DBContext;

import java.util.List;

import org.hibernate.Query;

/**
 * Hibernate 访问常量表的Session
 */
public class ConstantSession 
{
    /**
     * Supplies the Hibernate session, fetched again on every call rather than cached here.
     */
    private DBContext dbcontext = null;
    
    public ConstantSession(DBContext dbcontext)
    {
        this.dbcontext = dbcontext;
    }
    
    //****************************************************
    // 函数名:     getConstantsInClass
    // 功能描述:   得到指定分类中的常量分类的常量的集合
    // 处理概要:   从数据库中查询所有选中分类的常量数据
    // 传入参数:   常量分类编码
    // 返回参数:   常量分类的常量的集合
    // 返回类型:   List
    //****************************************************    
    public List getConstantsInClass(String classid)
    {
        // Named parameters bind the id as a string, so an exact match is needed and a null id
        // matches no row.
        Query query = dbcontext.getSession().createQuery("select C from com.dravilio.constant.Constant C where C.classid = :classid");
        query.setString("classid", classid);
        return query.list();
    }
    //****************************************************
    // 函数名:     getConstant
    // 功能描述:   得到指定分类的中的指定常量编码的常量 
    // 处理概要:   从数据库中查询指定分类和常量编码的常量
    // 传入参数:   分类编码， 常量编码
    // 返回参数:   常量编码的常量的集合
    // 返回类型:   List
    //****************************************************     
    public List getConstant(String classid, String constantid)
    {
        Query query = dbcontext.getSession().createQuery("select C from com.dravilio.constant.Constant C where C.classid = :classid" + 
            "   and C.constantid = :constantid");
        query.setString("classid", classid);
        query.setString("constantid", constantid);
        return query.list();
    }
    
    //****************************************************
    // 函数名:     setConstants
    // 功能描述:   设定多个常量的值 
    // 处理概要:   把多个常量保存到数据库中（每个调用setConstant函数）
    // 传入参数:   常量的集合
    // 返回参数:   无
    // 返回类型:   void
    //****************************************************     
    public void setConstants(List constants)
    {
        // A null or empty list does nothing and throws nothing.
        if (constants != null && constants.size() > 0) {
            try {
                for (int i = 0; i < constants.size(); i ++) {
                    setConstant((Constant)constants.get(i));
                }
            } catch (Exception ex) {
                // Any failure, including a ClassCastException from a non-Constant element, becomes
                // a RuntimeException carrying only the message; items before the failing one have
                // already been applied in the session.
                throw new RuntimeException(ex.getMessage());
            }
        }
    }
    //****************************************************
    // 函数名:     setConstant
    // 功能描述:   设定一个常量值 
    // 处理概要:   如果数据表中存在该常量值，根据其值更新数值否则保存
    // 传入参数:   常量
    // 返回参数:   无
    // 返回类型:   void
    //****************************************************
    public void setConstant(Constant constant)
    {
        // The classid and constantid pair acts as the lookup key, so with two matching rows, for
        // example, only the first row returned is updated.
        List constants = this.getConstant(constant.getClassid(), constant.getConstantid());

        Constant sessionconstant = null;
        if (constants != null && constants.size() > 0) {
          sessionconstant = (Constant) constants.get(0);
          // Only value and memo are copied; the passed object itself is not attached to the
          // session.
          sessionconstant.setValue(constant.getValue());
          sessionconstant.setMemo(constant.getMemo());
          // The found row is a session-managed entity, so its changed fields are written out by
          // this flush without an explicit update call.
          dbcontext.getSession().flush();
        } else {  
          // No existing row for the key, so the passed instance becomes persistent under the
          // current session.
          dbcontext.getSession().save(constant);
        } 
    }
}
