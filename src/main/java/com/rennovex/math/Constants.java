package com.rennovex.math;

/**
 * Constants shared by the BLE service.
 */
public interface Constants {
}
