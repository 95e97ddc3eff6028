/*
 * Holds one sensor reading and each stage of its glucose computation, from raw current through
 * temperature correction, smoothing and baseline subtraction to the result. Algorithm20 fills the
 * stages in order and keeps the latest instance as the seed for the next reading.
 */
package com.velraria.comm.DGMS.algorithm;

import java.io.Serializable;
import java.util.Date;

public class IValue implements Serializable{
	 private Double current;
	 private Date currentTime;
	 /**
	  * 参比时间
	  * */
	 private Date rfTime;
	
		private static final long serialVersionUID = 1L;
		private Double I0;
	    private Double I1;
	    private Double I2;
	    /**
	     * Smoothed current; the next reading blends with this value.
	     */
	    private Double I3;
	    /**
	     * I3 minus bgCurrent; the numerator of both K and glucose.
	     */
	    private Double I4;
	    private Double bg;
	    /**
	     * Baseline subtracted from I3, chosen at calibration and carried forward; 0 until set.
	     */
	    private int bgCurrent;
	    /**
	     * Sensitivity, I4 per unit of reference; null until calibrated, which makes glucose 0.
	     */
	    private Double k;
	    private Double rf;
	    
	    
	    
	    
	    public Date getRfTime() {
			return rfTime;
		}

		public void setRfTime(Date rfTime) {
			this.rfTime = rfTime;
		}

		public Double getBg() {
			return bg;
		}

		public void setBg(Double bg) {
			this.bg = bg;
		}

		/**
		 * Time comes first; it is null for readings from the index-based path.
		 */
		public IValue(Date currentTime,Double current){
			 this.current = current;
			 this.currentTime = currentTime;
		 }
		 
	    
	    public Double getI0() {
	        return I0;
	    }

	    public void setI0(Double i0) {
	        I0 = i0;
	    }

	    public Double getI1() {
	        return I1;
	    }

	    public void setI1(Double i1) {
	        I1 = i1;
	    }

	    public Double getI2() {
	        return I2;
	    }

	    public void setI2(Double i2) {
	        I2 = i2;
	    }

	    public Double getI3() {
	        return I3;
	    }

	    public void setI3(Double i3) {
	        I3 = i3;
	    }

	    public Double getI4() {
	        return I4;
	    }

	    public void setI4(Double i4) {
	        I4 = i4;
	    }

	    public int getBgCurrent() {
	        return bgCurrent;
	    }

	    public void setBgCurrent(int bgCurrent) {
	        this.bgCurrent = bgCurrent;
	    }

	    public Double getK() {
	        return k;
	    }

	    public void setK(Double k) {
	        this.k = k;
	    }

	    public Double getRf() {
	        return rf;
	    }

	    public void setRf(Double rf) {
	        this.rf = rf;
	    }


	    public Double getCurrent() {
	        return current;
	    }

	    public void setCurrent(Double current) {
	        this.current = current;
	    }

	    public Date getCurrentTime() {
	        return currentTime;
	    }

	    public void setCurrentTime(Date currentTime) {
	        this.currentTime = currentTime;
	    }
	    
}
