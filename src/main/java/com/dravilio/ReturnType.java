/*
 * Shared string constants naming two result modes: ID and Object.
 */
package com.dravilio;

public class ReturnType
{
    public static String TypeID = "ID";
    
    public static String TypeObject = "Object";
}
