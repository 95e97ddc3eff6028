package com.velraria.comm.mylibrary.NativeDevice.cgmadi;

/**
 * The monitor's connection listener that Bt4ThFacadeImpl holds.
 */
public interface ITh4Connect {
}
