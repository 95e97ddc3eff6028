/*
 * Implements the device facade by turning each call into a RequestBean and handing it to one
 * connection object taken at construction. Fixed commands reuse the shared templates in Command:
 * the caller's requestId is written onto the template and then that same instance is sent, so the
 * id stays on the template until the next call for that command. The two indexed reads build a
 * fresh bean with a byte payload and pass requestId to its constructor. Connecting and the
 * connection check delegate straight to the connection.
 */
package com.velraria.comm.mylibrary.NativeDevice.cgmadi.impl;

import android.content.Context;

import com.velraria.comm.mylibrary.NativeDevice.cgmadi.Bt4ThFacade;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.IBtConnection;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.ITh4Connect;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean.RequestBean;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.constants.Command;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.constants.RequestCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OBJCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OPCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.util.DataFormatUtil;

import java.util.ArrayList;
import java.util.List;

public class Bt4ThFacadeImpl implements Bt4ThFacade{

    protected IBtConnection btConnection;
    protected ITh4Connect mITh4Connect;

    /**
     * Every send and connect call in this class goes through this one object, fetched once here.
     */
    public Bt4ThFacadeImpl() {
        btConnection = IBtConnectionImpl.getInstance();
    }

    @Override
    public <T extends Context> void startMonitor(T attach, int requestId) {
        // The id has to be set before sending, because the shared MONITOR_START instance itself is
        // what gets sent.
        Command.MONITOR_START.setRequest(requestId);
        btConnection.sendRequest(Command.MONITOR_START);
    }

    @Override
    public <T extends Context> void stopMonitor(T attach, int requestId) {
        Command.MONITOR_STOP.setRequest(requestId);
        btConnection.sendRequest(Command.MONITOR_STOP);
    }

    @Override
    public <T extends Context> void getNumberDataFromIndex(T attach, int requestId, int index, int count) {

        byte[] countBytes = DataFormatUtil.int2WordBytesAndLow(count);
        byte[] indexBytes = DataFormatUtil.int2WordBytesAndLow(index);

        // count bytes first, then index bytes
        List<Byte> byteList = new ArrayList<>();
        // A null conversion adds no bytes, so the payload then carries only the other value.
        if (countBytes != null){
            for (byte b:countBytes){
                byteList.add(b);
            }
        }
        if (indexBytes != null){
            for (byte b:indexBytes){
                byteList.add(b);
            }
        }
        // Copies the list into a primitive array; for example, if each conversion yields two
        // bytes, results has four, with count in positions 0–1 and index in 2–3.
        byte[] results = new byte[byteList.size()];
        for (int i = 0;i<results.length;i++){
            results[i] = byteList.get(i);
        }
        // A new bean is built on every call, so requestId goes to the constructor instead of being
        // set on a shared instance.
        RequestBean bean = new RequestBean(OPCode.GET,OBJCode.NDFI, results,RequestCode.NDFI,requestId);
        btConnection.sendRequest(bean);
    }

    @Override
    public <T extends Context> void getAllDataFromIndex(T attach, int requestId, int index) {
        // The converted index is passed as is, without the null check used for NDFI.
        RequestBean bean = new RequestBean(OPCode.GET,OBJCode.ADFI, DataFormatUtil.int2WordBytesAndLow(index),RequestCode.ADFI,requestId);
        btConnection.sendRequest(bean);
    }

    @Override
    public <T extends Context> void getAllDataCount(T attach, int requestId) {
        Command.AC.setRequest(requestId);
        btConnection.sendRequest(Command.AC);
    }

    @Override
    public <T extends Context> void getAllData(T attach, int requestId) {
        Command.AD.setRequest(requestId);
        btConnection.sendRequest(Command.AD);
    }

    @Override
    public <T extends Context> void getName(T attach, int requestId) {
        Command.GET_NAME.setRequest(requestId);
        btConnection.sendRequest(Command.GET_NAME);
    }

    @Override
    public <T extends Context> void getMaxNumber(T attach, int requestId) {
        Command.GET_MAXNUM.setRequest(requestId);
        btConnection.sendRequest(Command.GET_MAXNUM);
    }

    @Override
    public <T extends Context> void disConnection(T attach, int requestId) {
        // Sends the disconnect command like any other request; nothing here changes local
        // connection state.
        Command.CON_DIS.setRequest(requestId);
        btConnection.sendRequest(Command.CON_DIS);
    }

    @Override
    public <T extends Context> void getSn(T attach, int requestId) {
        Command.GET_SN.setRequest(requestId);
        btConnection.sendRequest(Command.GET_SN);
    }

    @Override
    public <T extends Context> void getVersion(T attach, int requestId) {
        Command.GET_VERSION.setRequest(requestId);
        btConnection.sendRequest(Command.GET_VERSION);
    }

    @Override
    public <T extends Context> void doAuthorization(T attach, int requestId) {
        // The AUTHO template carries a fixed six-byte array built in Command, so only the id
        // changes per call.
        Command.AUTHO.setRequest(requestId);
        btConnection.sendRequest(Command.AUTHO);
    }

    @Override
    public <T extends Context> void getRecord(T attach, int requestId) {
        Command.GET_RECORD.setRequest(requestId);
        btConnection.sendRequest(Command.GET_RECORD);
    }

    @Override
    public <T extends Context> boolean connectTh(T attach, String address) {
        // Hands the address to createConnect; its outcome is not read here.
        btConnection.createConnect(address);
        return false;
    }

    @Override
    public <T extends Context> boolean isConnected(T attach) {
        // Answers from the connection's isRequest, not from any flag kept in this class.
        return btConnection.isRequest();
    }

    @Override
    public <T extends Context> void getMonitorStatus(T attach, int requestId) {
        Command.MONITOR_STATUS.setRequest(requestId);
        // Uses the MONITOR_STATUS template (request code 0x0E) with the same set-then-send order.
        btConnection.sendRequest(Command.MONITOR_STATUS);
    }
}
