package com.obretor.data;

/** The data files shared through external storage (see PushHelper.dataFilePath). */
public enum DataFile {
    ClientOpenTimes,
    RequestData,
    ServerData
}
