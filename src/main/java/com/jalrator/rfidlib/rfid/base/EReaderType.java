/*
 * Reader chip types; G2000 and J2000 readers reuse the R2000 reader class.
 */
package com.jalrator.rfidlib.rfid.base;

/**
 * 读写器类型，序号被保存在配置中，顺序不可改变
 */
public enum EReaderType {
    READER_TYPE_M100,
    READER_TYPE_R2000,
    READER_TYPE_J2000,
    READER_TYPE_G2000,
    READER_TYPE_PR9200,
    READER_TYPE_SLR5300,
    READER_TYPE_SLR1200
}
