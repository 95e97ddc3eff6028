/*
 * Serializable holder of one decoded ID card, filled directly through its public fields by
 * InvsUtil.IdCardByte2String and read through getters.
 */
package com.velraria.comm.mylibrary.NativeDevice;

import java.io.Serializable;

/**
 * The text fields and photo of a resident ID card, as the reader reads them. sex is "男" or "女".
 */
public class InvsIdCard implements Serializable {
    /**
     * All strings are trimmed text; nation is a name when the card's code is in the table, and
     * otherwise the raw code text.
     */
    public String name, sex, nation, birth, address, idNo, police, start, end;
    /**
     * Raw photo bytes, zero-padded to the declared length; this field has no getter.
     */
    public byte[] wlt;

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getNation() {
        return nation;
    }

    public String getBirth() {
        return birth;
    }

    public String getAddress() {
        return address;
    }

    public String getIdNo() {
        return idNo;
    }

    public String getPolice() {
        return police;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
