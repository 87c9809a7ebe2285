/*
 * Contract exposing an ad's numeric id and its pass-back string.
 */
package com.xiaomi.ad.entity.contract;

public interface IAdInfoEntity {
    long getId();
    String getAdPassBack();
}
