/*
 * Holds the enums the reader shares: Bluetooth readiness check results, each reading's warm-up or
 * normal status, and the abnormal-temperature status reported to listeners.
 */
package com.brirotro.vdireader;

public class VDIType {
    public enum VDI_CHECKBLE_STATUS_TYPE {
        RESULT_OK,
        SYSTEM_NOT_SUPPORT_BLE,
        SYSTEM_BLE_NOT_ENABLED,
        SYSTEM_LOCATION_NOT_ENABLED,
    }

    public enum VDI_TEMPERATURE_STATUS {
        TASTATUS_WARMUP,
        TASTATUS_NORMAL
    }

    public enum ABNORMAL_TEMPERATURE_STATUS {
        ABNORMAL_LOW_TEMPERATURE_UNDER_90F_FIVE_MINUTES,
        ABNORMAL_LOW_TEMPERATURE_UNDER_94F_THIRTY_MINUTES,
        STATUS_NORMAL,
    }

}
