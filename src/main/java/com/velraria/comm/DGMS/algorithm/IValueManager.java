/*
 * Holds only the most recent reading, which each new reading is smoothed against and then
 * replaces.
 */
package com.velraria.comm.DGMS.algorithm;

public class IValueManager {
	 private  IValue preIValue;
	 /**
	  * 获取上一次IValue
	  * */
	 public  IValue getPreIValue()
	 {
		 return  preIValue;
	 }
	 /**保存上一次IVvalue**/
	 public void setPreIValue(IValue value)
	 {
		 preIValue =  value;
	 }
}
