/*
 * Response codes and messages sent as respCode and respMsg; paramErrorMsg gets the offending key
 * name appended.
 */
package com.netease.ntunisdk.ironsource;

public interface RespConst {
    // 成功
    int success = 0;
    String successMsg = "success";
    // 没有此方法
    int noMethodId = 1;
    String noMethodIdMsg = "the methodId not exist";
    // 参数错误
    int paramError = 2;
    String paramErrorMsg = "error in the input, please check ";
    // 异常
    int exception = 999;
}
