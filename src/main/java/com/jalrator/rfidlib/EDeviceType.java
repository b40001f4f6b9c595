/*
 * Seventeen device model constants in the H, T, R, J and D series; the enum holds no data of its
 * own.
 */
package com.jalrator.rfidlib;

/**
 * 设备型号，RfidSystem 按型号选择端口、读写器和通道数
 */
public enum EDeviceType {
    DEV_TYPE_H1,
    DEV_TYPE_H3,
    DEV_TYPE_H5,
    DEV_TYPE_H6,
    DEV_TYPE_H8,
    DEV_TYPE_H9,
    DEV_TYPE_H10,
    DEV_TYPE_T1,
    DEV_TYPE_R1,
    DEV_TYPE_R4,
    DEV_TYPE_R8,
    DEV_TYPE_R16,
    DEV_TYPE_J4,
    DEV_TYPE_J8,
    DEV_TYPE_J16,
    DEV_TYPE_D1,
    DEV_TYPE_D2
}
