/*
 * Tuning constants shared by the glucose algorithm through implementing this interface; the K
 * bands steer baseline choice and the sampling interval scales trend slopes.
 */
package com.velraria.comm.DGMS.algorithm;

public interface AlgorithmConstant {
	   /**最大允许血糖值**/
		double MAX_BLOOD_GLUCOSE  =59.9;  
		/**
		 * 插入方式的 K值范围
		 * */
		 /**最小允许的K值范围**/
		 double MIN_FIRST_OR_SECOND_K  = 0.0;
		 /**最大允许的K值范围**/
		 double MAX_FIRST_OR_SECOND_K  =40.0;
		    
		 /**
		  * Last-pass K band, checked with exclusive bounds.
		  */
		 double MIN_MORE_THAN_SECOND_K = 2.5;
		 double MAX_MORE_THAN_SECOND_K = 40;
		 
		 double MIN_FIRST_BG_VALUE = 10;
		 double MAX_FIRST_BG_VALUE = 20;
		 
		 double MIN_SECOND_BG_VALUE = 7.5;
		 double MAX_SECOND_BG_VALUE = 25;
		 
		 double MIN_THREE1_BG_VALUE = 0;
		 double MAX_THREE1_BG_VALUE = 40;
		 
		 double MIN_THREE2_BG_VALUE = 2.5;
		 double MAX_THREE2_BG_VALUE = 40;
		     
		 /**默认采集间隔**/
		 int DEFAULT_SAMPLING_INTERVAL = 3;
		 /**当前温度**/
		 double CURR_TEMPERATURE= 32;
		 /**传感器最大可以工作的温度**/
		 double MAX_TEMPERATURE  =45;
		 /**传感器最小可以工作的温度**/
		 double MIN_TEMPERATURE  =5;
		 
		 
}
