/*
 * Callback that both loads and saves an object's settings.
 */
package com.jalrator.rfidlib.comm;

/**
 * 配置读写事件，读和写使用同一组键
 */
public interface ISettingEven {
    void OnSetupUpdate(SetupReadWrite set);
}
