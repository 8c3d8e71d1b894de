package com.dravilio.constant;

import com.dravilio.constant.hibernate.ConstantSession;
import com.dravilio.hibernate.DBContext;

import java.util.List;

/**
 * Every call goes straight to the ConstantSession built on the DBContext given at construction, so
 * reads and writes share that context's Hibernate session.
 */
public class ConstantManage 
{
    ConstantSession constantsession = null;
    
    public ConstantManage(DBContext dbcontext) 
    {
        constantsession = new ConstantSession(dbcontext);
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
        return constantsession.getConstantsInClass(classid);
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
        return constantsession.getConstant(classid, constantid);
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
        // A null or empty list does nothing; otherwise each constant is saved in order, as
        // setConstant does.
        constantsession.setConstants(constants);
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
        // A constant is matched by class ID plus constant ID. A match gets its value and memo
        // overwritten, otherwise the constant is saved as new.
        constantsession.setConstant(constant);
    }
}
