/*
 * Serializable record for one reading: a timestamp kept both as one string and as separate
 * year-to-second strings, plus an offset, status, sequence number, unit, sample location, type and
 * float concentration, with flags and an optional list of further records of the same type. A
 * second group of private boxed fields, reached only through getters and setters, carries
 * exchanged text, error, warning, result, step and measure-type codes, a double value, a number
 * and two flags. No method computes anything: every accessor reads or writes one field.
 */
package com.velraria.comm.mylibrary;

import java.io.Serializable;
import java.util.List;

public class BGRecordModel implements Serializable {

    public static final int UNIT_kgpl = 0;
    public static final int UNIT_molpl = 1;

    /**
     * A fixed serial version keeps earlier serialized instances readable after compatible edits to
     * the class; changing it makes them fail to deserialize.
     */
    protected static final long serialVersionUID = 1195090409385178002L;
    private Long id;
    public String time;
    protected String year;
    protected String month;
    protected String day;
    protected String hour;
    protected String minute;
    protected String second;

    public int timeOffset;
    public int status;
    public int sequenceNumber;
    public int unit; //0 : kg/l; 1:mol/l
    public int sampleLocation;
    public int type;

    public boolean isHistory;

    public float glucoseConcentration;

    public boolean isAiKang = false;

    public boolean isComplete = false;
    /**
     * Serialized along with the record, so the list instance and its elements must be
     * serializable, or writing the record throws NotSerializableException; it is null until
     * assigned.
     */
    public List<BGRecordModel> list;



    private String getInfo;
    private String sendInfo;
    /**
     * These boxed codes start as null, so unboxing a getter's result into an int before its setter
     * has run throws NullPointerException.
     */
    private Integer errorCode;
    private Integer warningCode;
    private Integer result;
    private Integer stepCode;
    private Integer measureType;
    private Double value;
    private boolean isSerialPort;

    public Integer getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getGetInfo() {
        return this.getInfo;
    }

    public void setGetInfo(String getInfo) {
        this.getInfo = getInfo;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean getIsNumber() {
        return this.isNumber;
    }

    public void setIsNumber(boolean isNumber) {
        this.isNumber = isNumber;
    }

    public Integer getMeasureType() {
        return this.measureType;
    }

    public void setMeasureType(Integer measureType) {
        this.measureType = measureType;
    }

    public Integer getResult() {
        return this.result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public String getSendInfo() {
        return this.sendInfo;
    }

    public void setSendInfo(String sendInfo) {
        this.sendInfo = sendInfo;
    }

    public Integer getStepCode() {
        return this.stepCode;
    }

    public void setStepCode(Integer stepCode) {
        this.stepCode = stepCode;
    }

    public Double getValue() {
        return this.value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public Integer getWarningCode() {
        return this.warningCode;
    }

    public void setWarningCode(Integer warningCode) {
        this.warningCode = warningCode;
    }

    public boolean isSerialPort() {
        return this.isSerialPort;
    }

    public void setSerialPort(boolean isSerialPort) {
        this.isSerialPort = isSerialPort;
    }

    public int getNumber() {
        return this.number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    private boolean isNumber;
    private int number;

}
