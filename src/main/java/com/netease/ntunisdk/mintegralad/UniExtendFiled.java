/*
 * JSON key names shared by incoming extend requests and their replies; respCode and respMsg are
 * added on reply.
 */
package com.netease.ntunisdk.mintegralad;

public interface UniExtendFiled {
    // 渠道
    String channel = "channel";
    // 子渠道，一般针对包装渠道
    String subChannel = "subChannel";
    // 方法名
    String methodId = "methodId";
    // 错误码
    String errorCode = "errorCode";
    // 错误描述
    String errorMsg = "errorMsg";
    String respCode = "respCode";
    String respMsg = "respMsg";
}
