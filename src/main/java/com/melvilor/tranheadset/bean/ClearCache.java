/*
 * An empty class with no fields or methods to carry data.
 */
package com.melvilor.tranheadset.bean;

public class ClearCache {}
