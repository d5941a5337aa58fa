/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.teltetix.ezdisplay.service;

public abstract class ServiceConfigBase {
}
