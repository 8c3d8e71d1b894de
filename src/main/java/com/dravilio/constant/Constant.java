/*
 * Serializable holder for one constant, keyed by the pair of class code and constant code, with a
 * value and a memo; all four fields start null. Saving an existing pair replaces its value and
 * memo, as ConstantManageTest checks.
 */
package com.dravilio.constant;

import java.io.Serializable;

/**
 * 常量：以分类编码和常量编码确定一个常量
 */
public class Constant implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    //常量分类编码
    private String classid = null;
    //常量编码
    private String constantid = null;
    //常量值
    private String value = null;
    //备注
    private String memo = null;
    
    public String getClassid()
    {
        return classid;
    }
    
    public void setClassid(String classid)
    {
        this.classid = classid;
    }
    
    public String getConstantid()
    {
        return constantid;
    }
    
    public void setConstantid(String constantid)
    {
        this.constantid = constantid;
    }
    
    public String getValue()
    {
        return value;
    }
    
    public void setValue(String value)
    {
        this.value = value;
    }
    
    public String getMemo()
    {
        return memo;
    }
    
    public void setMemo(String memo)
    {
        this.memo = memo;
    }
}
