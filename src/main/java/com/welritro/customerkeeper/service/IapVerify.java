/*
 * Declares an empty class that has no fields or methods.
 */
package com.welritro.customerkeeper.service;

public class IapVerify {
}
