package com.jalrarix.app.analyse.data;

/**
 * 统计元数据(替身,统计服务不可用)
 */
public class AnalyseMetaData {
}
