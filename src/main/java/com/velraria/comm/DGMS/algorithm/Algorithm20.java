/*
 * Turns raw sensor current readings into blood glucose values, one reading at a time. Each reading
 * goes through calI4, which corrects for temperature, smooths against the previous reading held in
 * iValueManager, and subtracts a baseline to get I4. ReferenceManager then picks one of three
 * phases. While waiting, the output is the reference value itself. At calibration,
 * calKValueAlgorithm derives the sensitivity K. Otherwise glucose is I4 / K using the K carried
 * forward. Readings must arrive in time order, and references must be added before the readings
 * they should calibrate.
 */
package com.velraria.comm.DGMS.algorithm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 20系列血糖算法
 */
public class Algorithm20 implements AlgorithmConstant {
	/**
	 * Filled only by the index-based path; calRoc reads its last three entries.
	 */
	private ArrayList<IValue> calIValue = new ArrayList<IValue>();
	private ParamX X = new ParamX();
	private IValueManager iValueManager = new IValueManager();
	private ReferenceManager rfManager = new ReferenceManager();
	
	/**
	 * 获取算法初始化参数
	 * */
	public IValue  getInitParam(){
		return iValueManager.getPreIValue();
	}
	/**
	 * 设置算法初始化参数
	 * */
	public void setInitParam(IValue initiValue){
		// Replaces the reading that calI4 smooths against and copies K, baseline and reference
		// from; null makes the next reading start fresh on the I4_40 baseline.
		iValueManager.setPreIValue(initiValue);
	}
	
	/**
	 * 添加参比值
	 * 
	 * @param rf
	 *            参比值
	 * @param date
	 *            测量参比时间
	 */
	public void addRef(Double rf,Date date){
		rfManager.addReference(rf, date);
	}
	
	/**
	 * 计算血糖的方法
	 * 
	 * @param current
	 *            电流值
	 * @param currentTime
	 *            当前数据测量时间
	 */
	public Double calcBloodGlucose(double current,Date currentTime) {
		Double bloodLevel = 0.0;
		IValue ivalue = new IValue(currentTime, current);
		// Must run first: it updates the phase that isCalK and isWaitCalK read and the reference
		// getRefValue returns.
		rfManager.findReference(currentTime);
		IValue ival = null;
		if (rfManager.isCalK()) {
			ival = calKValueAlgorithm(ivalue);
		} else {
			ival = calI4(ivalue);
		}

		Double k = 0.0;
		if (rfManager.isCalK()) {
			k = rfManager.getRefValue().getValue();
		} else if (rfManager.isWaitCalK()) {
			k = rfManager.getRefValue().getValue();
			ival.setRfTime(rfManager.getRefValue().getTime());
			ival.setRf(rfManager.getRefValue().getValue());
		} else {
			// K stays null until a calibration has happened, so earlier readings report 0.0; with
			// K set, I4 90 and K 15 give 6.0.
			if (ival.getK() != null) {
				k = ival.getI4() / ival.getK();
			}
		}

		bloodLevel = roundDouble(k, 1);

		// 电流超出有效范围时血糖记为0
		if (current >= 600.0 || current <= 30.0) {
			bloodLevel = 0.0;
		}
		ival.setBg(bloodLevel);
		// Saved even when glucose was forced to 0, so smoothing and calibration keep advancing.
		iValueManager.setPreIValue(ival);

		System.out.println(ival.getCurrent() + "\t" + formatDate(ival.getCurrentTime())
				+ "\t" + bloodLevel);
		return bloodLevel;
	}

	/**
	 * Same steps as the date-based method, but the reference is matched by sample index, the
	 * reading has no time, nothing is printed, and the result is appended to calIValue.
	 */
	private Double calcBloodGlucose(double current,int currentIndex) {
		Double bloodLevel = 0.0;
		IValue ivalue = new IValue(null, current);
		rfManager.findReference(currentIndex);
		IValue ival = null;
		if (rfManager.isCalK()) {
			ival = calKValueAlgorithm(ivalue);
		} else {
			ival = calI4(ivalue);
		}

		Double k = 0.0;
		if (rfManager.isCalK()) {
			k = rfManager.getRefValue().getValue();
		} else if (rfManager.isWaitCalK()) {
			k = rfManager.getRefValue().getValue();
			ival.setRfTime(rfManager.getRefValue().getTime());
			ival.setRf(rfManager.getRefValue().getValue());
		} else {
			if (ival.getK() != null) {
				k = ival.getI4() / ival.getK();
			}
		}

		bloodLevel = roundDouble(k, 1);

		if (current >= 600.0 || current <= 30.0) {
			bloodLevel = 0.0;
		}
		ival.setBg(bloodLevel);
		iValueManager.setPreIValue(ival);
		calIValue.add(ival);
		return bloodLevel;
	}
	
	/**
	 * Registers currentRF at position index, then treats the values as consecutive samples
	 * starting at that same index. Trace: offsets 0 and 1 match and return currentRF; offset 2
	 * misses and kCount falls to 1, still returning currentRF; offset 3 brings kCount to 0 and
	 * derives K; later offsets use that K. An empty list still replaces the reference.
	 */
	public ArrayList<Double>  calculateBloodGlucose(int index, Double currentRF, ArrayList<Double> currentValues){
		rfManager.addCurrentReference(currentRF,index);
		ArrayList<Double> bgValues = new ArrayList<Double>();
		int offset = 0;
		for (double  currentValue : currentValues) {
			Double bgValue = calcBloodGlucose(currentValue, index+offset);
			bgValues.add(bgValue);
			offset++;
		}
		return bgValues;
	}
	
  public IValue calTest(double current, Date date) {
        Double bloodLevel = 0.0;
        IValue ivalue = new IValue(date, current);
        rfManager.findReference(date);
        IValue ival = null;
        if (rfManager.isCalK()) {
            ival = calKValueAlgorithm(ivalue);
        } else {
            ival = calI4(ivalue);
        }

        Double k = 0.0;
        if (rfManager.isCalK()) {
            k = rfManager.getRefValue().getValue();
        } else if (rfManager.isWaitCalK()) {
            k = rfManager.getRefValue().getValue();
            ival.setRfTime(rfManager.getRefValue().getTime());
            ival.setRf(rfManager.getRefValue().getValue());
        } else {
            if (ival.getK() != null) {
                k = ival.getI4() / ival.getK();
            }
        }

        bloodLevel = roundDouble(k, 1);

        if (current >= 600.0 || current <= 30.0) {
            bloodLevel = 0.0;
        }
        ival.setBg(bloodLevel);
        iValueManager.setPreIValue(ival);
        String refTime = "";
        if (ival.getRfTime() != null) {
            refTime = formatDate(ival.getRfTime());
        }
        System.out.println(ival.getI0() + "\t" + ival.getI1() + "\t"
                + ival.getI2() + "\t" + ival.getI3() + "\t" + ival.getI4()
                + " \t " + ival.getK() + "\t " + ival.getRf() + "\t"
                + ival.getBg() + ival.getCurrent() + "\t"
                + formatDate(ival.getCurrentTime()) + "\t" + ival.getRf()
                + " \t" + refTime);
        return ival;

    }
	
	/**
	 * Tries baselines until K = I4 / reference lands in a band. First, the calI4 baseline is kept
	 * if K is within 10 to 20. Otherwise, K below 10 retries with I4_20 and above 20 with I4_60,
	 * accepted within 7.5 to 25. Failing that, I4_0 or I4_80 is tried and accepted strictly
	 * between 2.5 and 40. An accepted baseline goes into bgCurrent so later readings reuse it.
	 */
	private IValue calKValueAlgorithm(IValue ivalue) {
		Double k = 0.0;
		I4Algorithm algorithm = null;

		IValue ival = calI4ForK(ivalue);
		k = ival.getK();
		if (k >= MIN_FIRST_BG_VALUE && k <= MAX_FIRST_BG_VALUE) {
			ival.setK(k);
			return ival;
		}

		if (k < MIN_FIRST_BG_VALUE) {
			ival.setI4(ival.getI3() - I4Algorithm.I4_20.getValue());
			k = ival.getI4() / rfManager.getRefValue().getValue();
			algorithm = I4Algorithm.I4_20;
		} else if (k > MAX_FIRST_BG_VALUE) {
			ival.setI4(ival.getI3() - I4Algorithm.I4_60.getValue());
			k = ival.getI4() / rfManager.getRefValue().getValue();
			algorithm = I4Algorithm.I4_60;
		}

		if (k >= MIN_SECOND_BG_VALUE && k <= MAX_SECOND_BG_VALUE) {
			ival.setK(k);
			ival.setBgCurrent(algorithm.getValue());
			return ival;
		}
		if (k < MIN_SECOND_BG_VALUE) {
			ival.setI4(ival.getI3() - I4Algorithm.I4_0.getValue());
			k = ival.getI4() / rfManager.getRefValue().getValue();
			algorithm = I4Algorithm.I4_0;
		} else if (k > MAX_SECOND_BG_VALUE) {
			ival.setI4(ival.getI3() - I4Algorithm.I4_80.getValue());
			k = ival.getI4() / rfManager.getRefValue().getValue();
			algorithm = I4Algorithm.I4_80;
		}
		if (k > MIN_MORE_THAN_SECOND_K && k < MAX_MORE_THAN_SECOND_K) {
			ival.setK(k);
			ival.setBgCurrent(algorithm.getValue());
		}
		return ival;
	}
	
	/**
	 * Trend code from the last three glucose values, weighting the newer step 0.7 and the older
	 * 0.3 per sampling interval. Example: 6.0, 6.3, 6.9 give 0.1*0.3 + 0.2*0.7 = 0.17, code 1.
	 * Codes are 1 at 0.1 or more, 2 above 0.05, 3 within ±0.05, 4 above -0.1, and 5 at -0.1 or
	 * less. It returns 0 with fewer than three values or any zero value.
	 */
	public int calRoc() {
		if (calIValue == null){
			return 0;
		}
		
		
		double b1 = 0, b2 = 0, b3 = 0;
		double a1 = 0, b4 = 0, c1 = 0;
		int length = calIValue.size();
		if (length == 0 || length <= 2) {
			return 0;
		}
		b1 = calIValue.get(length - 3).getBg();
		b2 = calIValue.get(length - 2).getBg();
		b3 = calIValue.get(length - 1).getBg();
		if (b1 != 0 && b2 != 0 && b3 != 0) {
			a1 = ((b2 - b1) / DEFAULT_SAMPLING_INTERVAL) * 0.3; // 0.3是测量点数的权重因子
			c1 = ((b3 - b2) / DEFAULT_SAMPLING_INTERVAL) * 0.7;// 0.7是测量点数的权重因子
			b4 = a1 + c1;
			if (b4 >= 0.1) { // 趋势值
				return 1;
			} else if (b4 > 0.05 && b4 < 0.1) {
				return 2;
			} else if (b4 >= -0.05 && b4 <= 0.05) {
				return 3;
			} else if (b4 > -0.1 && b4 < -0.05) {
				return 4;
			} else if (b4 <= -0.1) {
				return 5;
			}
		}
		return 0;
	}
	
	private IValue calI4ForK(IValue ivalue) {
		IValue ival = calI4(ivalue);
		ival.setK(ival.getI4() / rfManager.getRefValue().getValue());
		return ival;
	}
	
	/**
	 * I1 scales I0 by X1 * (CURR_TEMPERATURE - X2) + 1, which is 1 with 32 and 32. I3 is 0.3 of I1
	 * plus 0.7 of the previous I3, so 100 and 200 give 130. The first reading, or one after a null
	 * I3, starts I3 at I1 on the I4_40 baseline. Baseline, K and a nonzero reference are copied
	 * from the previous reading.
	 */
	private IValue calI4(IValue ivalue) {
		IValue lastIvalue = iValueManager.getPreIValue();
		ivalue.setI0(ivalue.getCurrent());
		ivalue.setI1(ivalue.getI0()
				* (X.X1 * (CURR_TEMPERATURE - X.X2) + 1)); // 当前温度
		if (lastIvalue == null || lastIvalue.getI3() == null) {
			ivalue.setBgCurrent(I4Algorithm.I4_40.getValue());
			ivalue.setI3(ivalue.getI1());

		}else{
			ivalue.setI3(X.X4 * ivalue.getI1() + (1 - X.X4) * lastIvalue.getI3());
			ivalue.setBgCurrent(lastIvalue.getBgCurrent());
			ivalue.setK(lastIvalue.getK());
			if (lastIvalue.getRf() != null && lastIvalue.getRf() != 0) {
				ivalue.setRf(lastIvalue.getRf());
				ivalue.setRfTime(lastIvalue.getRfTime());
			}
		}
        
		ivalue.setI4(ivalue.getI3() - ivalue.getBgCurrent());

		return ivalue;
	}
	
	/**
	 * 保留几位小数
	 * 
	 * @param value
	 * @param newScale
	 * @return
	 */
	private Double roundDouble(double value, int newScale) {
		// Rounds half toward positive infinity: 6.26 at scale 1 gives floor(62.6 + 0.5) / 10 =
		// 6.3, and -6.25 gives -6.2.
		Double nd = null;
		try {
			double v1 = Math.pow(10.0, Double.valueOf(newScale));
			nd = Math.floor(value * v1 + 0.5) / v1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nd;
	}
	
	private String formatDate(Date date) {
		SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simple.format(date);
	}

}
