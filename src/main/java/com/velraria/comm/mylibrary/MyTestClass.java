/*
 * Declares an empty public class with no fields or methods.
 */
package com.velraria.comm.mylibrary;

public class MyTestClass {

}
