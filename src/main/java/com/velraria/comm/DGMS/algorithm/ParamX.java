package com.velraria.comm.DGMS.algorithm;

/**
 * x1  输入需要的为常量
 * x2  输入需要的为常量
 * x3  输入需要的为常量
 * x4 
 * x5  输入需要的为常量
 * x6  输入需要的为常量
 * x7  输入需要的为常量
 * x8  输入需要的为常量
 * x9  输入需要的为常量
 * 
*/

public class ParamX {
   /**
    * X1 is the per-degree factor around temperature X2. X4 weights the newest reading when
    * smoothing.
    */
   public  double X1 = 0.02;
   public   double X2 =32;   //32
    public   double X3=  10; //--10
    public   double X4=  0.3;  //--0.3
    public   double X5=  40;
    public   int X6 =  40; // --共测量的样本个数 
    public   int X7=  60  ;
    public   double X8 =  0.004;  //--0.004
    public  double X9=  0.8; //--0.8
}
