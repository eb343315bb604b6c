/*
 * Holds one value per primitive type plus a String, each behind a plain getter and setter with no
 * checks; FileTransferZipper uses the String to pass error or success text back.
 */
package com.talreren.sourceanywhere;

public class TransferSettings 
{

 /**
  * Powers of two, so they can be OR-ed into one mask, e.g. FLAG_ONE | FLAG_EIGHT = 9.
  */
 public static final int FLAG_ONE = 1;
 public static final int FLAG_TWO = 2;
 public static final int FLAG_FOUR = 4;
 public static final int FLAG_EIGHT = 8;
 
 /**
  * These equal FLAG_FOUR and FLAG_EIGHT, so a mask cannot tell a flag from its _ALT twin.
  */
 public static final int FLAG_FOUR_ALT = 4;
 public static final int FLAG_EIGHT_ALT = 8;
 private int intValue = 0;
  private byte byteValue = 0;
  private short shortValue = 0;
  private boolean boolValue = false;
  private float floatValue = 0;
  private double doubleValue = 0.0;
  /**
   * Starts empty; a zipped transfer overwrites it with either an exception message or a fixed
   * status text.
   */
  private String stringValue = "";
  private long longValue = 0;

  public void setIntValue(int value)
  {
    intValue = value;
  }
  public int getIntValue()
  {
    return intValue;
  }

  public void setByteValue(byte value)
  {
    byteValue = value;
  }
  public byte getByteValue()
  {
    return byteValue;
  }
  
  public void setShortValue(short value)
  {
    shortValue = value;
  }
  public short getShortValue()
  {
    return shortValue;
  }
  
  public void setBoolValue(boolean value)
  {
    boolValue = value;
  }
  public boolean getBoolValue()
  {
    return boolValue;
  }
  
  public void setFloatValue(float value)
  {
    floatValue = value;
  }
  public float getFloatValue()
  {
    return floatValue;
  }
  
  public void setDoubleValue(double value)
  {
    doubleValue = value;
  }
  public double getDoubleValue()
  {
    return doubleValue;
  }
  
  public void setStringValue(String value)
  {
    stringValue = value;
  }
  public String getStringValue()
  {
    return stringValue;
  }
  
  public void setLongValue(long value)
  {
    longValue = value;
  }
  public long getLongValue()
  {

    return longValue;
  }
}
